/*
 * Runs the handler once on an AsyncTask background thread; the constructor itself calls execute,
 * so creating the object starts the work.
 */
package com.teltaren.client.main;

import android.os.AsyncTask;

import rx.functions.Action1;

public class DoAsync extends AsyncTask<Void,Void,Void> {

    private Action1<Void> handler;

    public DoAsync(Action1<Void> handler) {
        this.handler=handler;
        execute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        handler.call((Void) null);
        return null;
    }
}
