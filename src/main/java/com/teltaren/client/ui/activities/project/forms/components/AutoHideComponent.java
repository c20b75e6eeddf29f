/*
 * Collapses or expands a set of registered views as scroll positions are fed to scroll(). addView
 * records each view with a height in dp and a type that picks which layout parameter changes.
 * scroll takes the change from the previous position: a downward step beyond 30 dp starts a
 * collapse, and an upward one starts an expand. Each animation runs on a new thread that posts 101
 * steps to the main looper about 3 ms apart. The shared flags let only one animation run at a time
 * and make collapse and expand alternate, and the posted runnables read m_upDirection and
 * m_animationFactor when they run.
 */
package com.teltaren.client.ui.activities.project.forms.components;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.teltaren.client.OApplication;

import java.util.ArrayList;

public class AutoHideComponent  {
    /**
     * The last y passed to scroll, used as the base for the next step.
     */
    int m_prevScrollY = 0;
    /**
     * Set to true when a collapse finishes and to false when an expand finishes. An expand starts
     * only when it is true, and a collapse only when it is false.
     */
    Boolean m_isAlreadyClosed = false;
    /**
     * True while an animation thread runs. It blocks new animations and also blocks the whole step
     * handling in scroll.
     */
    Boolean m_isProcessing = false;
    /**
     * True during a collapse and false during an expand. Posted runnables whose direction does not
     * match skip their work.
     */
    Boolean m_upDirection = false;
    /**
     * Runs from 0 to 1. The worker thread writes it and main-thread runnables read it at run time,
     * not at post time.
     */
    float m_animationFactor = 0;

    /**
     * m_items and m_views are parallel lists: index i of each describes the same view.
     */
    ArrayList<Bundle> m_items = new ArrayList<>();
    ArrayList<View> m_views = new ArrayList<>();

    public AutoHideComponent() {
    }

    // type: 0 - height of a FrameLayout child, 1 - height of a LinearLayout child, 2 - bottom margin of a FrameLayout child
    public void addView(View view, int youTubeActivityViewPlayerHeight, int type) {
        // The height is stored unscaled and multiplied by the display density during animation.
        // The view's layout params must be FrameLayout params for types 0 and 2 and LinearLayout
        // params for type 1, because they are cast that way.
        Bundle item = new Bundle();
        item.putInt("height", youTubeActivityViewPlayerHeight);
        item.putInt("type", type);
        m_items.add(item);
        m_views.add(view);
    }

    /**
     * Thresholds scale with density. At density 2, a step larger than 100 px in either direction
     * is ignored, a step below -60 px expands, a step above 60 px collapses, and anything between
     * does nothing. A y of 0 or less only updates the previous position.
     */
    public void scroll(int y) {
        Resources resources = OApplication.getAppContext().getResources();
        final float density = resources.getDisplayMetrics().density;

        // The previous position is updated before any early return, so an ignored jump is not
        // added to the next step.
        int scrolledY = y - m_prevScrollY;
        m_prevScrollY = y;

        if (y > 0 && !m_isProcessing) {
            int tmpY = scrolledY < 0 ? -scrolledY : scrolledY;

            // ignore jumps that are too large to be a user scroll step
            if (tmpY > 50 * density) {
                return;
            }

            if (scrolledY < -30 * density) {
                // scrolling up: expand the views again
                if (m_isAlreadyClosed && !m_isProcessing) {
                    m_isProcessing = true;

                    // The expand thread counts time down from 100 to 0 with a 3 ms sleep per step,
                    // about 0.3 s in all, before clearing both flags.
                    new Thread(() -> {
                        int time = 100;

                        do {
                            try {
                                Thread.sleep(3);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // For example, time 100 gives factor 0, 50 gives 0.5 and 0 gives 1, so
                            // the views grow.
                            m_animationFactor = 1 - (float)time / 100;
                            m_upDirection = false;

                            new Handler(OApplication.getAppContext().getMainLooper()).post(() -> {
                                for (int i = 0; i < m_views.size(); i++) {
                                    if (m_isProcessing && !m_upDirection) {
                                        View view = m_views.get(i);
                                        Bundle bundle = m_items.get(i);
                                        int height = bundle.getInt("height");
                                        int type = bundle.getInt("type");

                                        // A type 0 view grows from 0 to its full height times
                                        // density.
                                        if (type == 0) {
                                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                                            layoutParams.height = (int)(height * density * m_animationFactor);
                                            view.setLayoutParams(layoutParams);

                                        } else if (type == 1) {
                                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                                            float f = m_animationFactor;

                                            // A type 1 view never drops below 60% of its height.
                                            // With 50 dp at density 2 it moves between 60 px and
                                            // 100 px.
                                            if (f < 0.6f) {
                                                f = 0.6f;
                                            }

                                            layoutParams.height = (int)(height * density * f);
                                            view.setLayoutParams(layoutParams);

                                        } else if (type == 2) {
                                            // The bottom margin equals h*d - (h+100)*d*(1-f). With
                                            // h 40 and d 2, f 0 gives 80-280 = -200 px and f 1
                                            // gives 80 px.
                                            int tmp = (int) ((height + 100) * density * (1 - m_animationFactor));
                                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                                            layoutParams.bottomMargin = (int)(height * density) - tmp;
                                            view.setLayoutParams(layoutParams);
                                        }
                                    }
                                }
                            });

                            --time;
                        } while (time >= 0);

                        m_isProcessing = false;
                        m_isAlreadyClosed = false;
                    }).start();
                }

                return;
            }

            // scrolling down: collapse the views
            if (scrolledY > 30 * density && !m_isAlreadyClosed && !m_isProcessing) {
                m_isProcessing = true;

                new Thread(() -> {
                    // The collapse thread reads density itself, then counts time from 100 to 0
                    // just as the expand does.
                    Resources resources1 = OApplication.getAppContext().getResources();
                    final float density1 = resources1.getDisplayMetrics().density;
                    int time = 100;

                    do {
                        try {
                            Thread.sleep(3);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The factor falls from 1 to 0, so each formula above runs in reverse.
                        m_animationFactor = (float)(time) / 100;
                        m_upDirection = true;

                        new Handler(OApplication.getAppContext().getMainLooper()).post(() -> {
                            for (int i = 0; i < m_views.size(); i++) {
                                if (m_isProcessing && m_upDirection) {
                                    View view = m_views.get(i);
                                    Bundle bundle = m_items.get(i);
                                    int height = bundle.getInt("height");
                                    int type = bundle.getInt("type");

                                    if (type == 0) {
                                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                                        // A collapsing type 0 view scales 30 dp rather than its
                                        // stored height, going from 30 dp at factor 1 to 0.
                                        layoutParams.height = (int) (30 * density1 * m_animationFactor);
                                        view.setLayoutParams(layoutParams);

                                    } else if (type == 1) {
                                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                                        float f = m_animationFactor;

                                        if (f < 0.6f) {
                                            f = 0.6f;
                                        }

                                        layoutParams.height = (int) (height * density1 * f);
                                        view.setLayoutParams(layoutParams);

                                    } else if (type == 2) {
                                        int tmp = (int) ((height + 100) * density1 * (1 - m_animationFactor));
                                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                                        layoutParams.bottomMargin = (int)(height * density1) - tmp;
                                        view.setLayoutParams(layoutParams);
                                    }
                                }
                            }
                        });
                        --time;
                    } while (time >= 0);

                    m_isProcessing = false;
                    // Marks the views closed so that the next large upward step expands them.
                    m_isAlreadyClosed = true;
                }).start();
            }
        }
    }
}
