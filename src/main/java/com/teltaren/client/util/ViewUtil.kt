/*
 * Extension helpers for Android views, in which each helper either converts a dp value, resolves a
 * resource through unshown Context extensions such as string, color, colorStateList and font, or
 * wraps an Android listener interface around a Kotlin lambda. The helpers keep no state of their
 * own; the unit conversions read the density of Resources.getSystem() on every call rather than a
 * per-context value. Image helpers hand requests to Glide and return the target ImageView, so
 * calls can be chained. Most listener helpers register and never unregister; the text-watcher
 * helpers return the watcher they add so a caller can remove it later.
 */
package com.teltaren.client.util

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.content.res.Resources

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.FontRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog.Builder
import androidx.appcompat.widget.ListPopupWindow
import androidx.viewpager2.widget.ViewPager2
import androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.textfield.TextInputLayout

import kotlin.math.roundToInt

/**
 * Multiplies by density plus 0.25 and rounds to the nearest int; with density 2.0 the factor is
 * 2.25, so 10.dpToPx gives 22.5, rounded to 23.
 */
inline val Int.dpToPx: Int get() = (this * (Resources.getSystem().displayMetrics.density + 0.25f)).roundToInt()
/**
 * Same factor as the Int version but not rounded, so 10f at density 2.0 stays 22.5f.
 */
inline val Float.dpToPx: Float get() = this * (Resources.getSystem().displayMetrics.density + 0.25f)
/**
 * Divides by the same factor, so at density 3.0 (factor 3.25) 65 px becomes 20.
 */
inline val Int.pxToDp: Int get() = (this / (Resources.getSystem().displayMetrics.density + 0.25f)).roundToInt()
inline val Float.pxToDp: Float get() = this / (Resources.getSystem().displayMetrics.density + 0.25f)

inline fun View.string(@StringRes stringId: Int) = context.string(stringId)
inline fun View.string(stringId: Int, vararg formatArgs: Any?) = context.string(stringId, *formatArgs)
/**
 * Every argument is in dp and is converted before reaching setPadding, which takes pixels.
 */
inline fun View.padding(start: Int, top: Int, end: Int, bottom: Int) = setPadding(start.dpToPx, top.dpToPx, end.dpToPx, bottom.dpToPx)
// Only the given side is in dp; the other sides keep their current pixel values.
inline fun View.paddingStart(dp: Int) = setPadding(dp.dpToPx, paddingTop, paddingEnd, paddingBottom)
inline fun View.paddingTop(dp: Int) = setPadding(paddingStart, dp.dpToPx, paddingEnd, paddingBottom)
inline fun View.paddingEnd(dp: Int) = setPadding(paddingStart, paddingTop, dp.dpToPx, paddingBottom)
inline fun View.paddingBottom(dp: Int) = setPadding(paddingStart, paddingTop, paddingEnd, dp.dpToPx)

inline fun <T> View.onClickListener(noinline onClickListener: () -> T) = setOnClickListener { onClickListener() }
/**
 * A call that passes only a lambda resolves to the overload above, because Kotlin prefers a
 * candidate that needs no default arguments; this one is picked once isHideKeyboard is given.
 */
inline fun <T> View.onClickListener(isHideKeyboard: Boolean = false, noinline onClickListener: () -> T) = setOnClickListener {
    // The keyboard is hidden before the click body runs, so the body sees the keyboard already
    // dismissed.
    if (isHideKeyboard) hideKeyboard()
    onClickListener()
}

inline fun View.backgroundTintList(resId: Int) {
    // The resource id goes through the unshown colorStateList extension and the result replaces
    // any earlier tint.
    backgroundTintList = context.colorStateList(resId)
}

inline fun View.backgroundColor(@ColorRes colorId: Int) = setBackgroundColor(context.color(colorId))
inline fun View.clearFocusAndHideKeyboard() {
    // Focus is dropped first and the window token is then used to close the keyboard.
    clearFocus()
    hideKeyboard()
}

/**
 * HIDE_NOT_ALWAYS leaves a keyboard open if it was shown with SHOW_FORCED; the Boolean result of
 * hideSoftInputFromWindow is returned.
 */
inline fun View.hideKeyboard() = (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
/**
 * SHOW_IMPLICIT asks for the keyboard without forcing it, and the call has effect only when this
 * view can take input focus.
 */
inline fun View.showKeyboard() = (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)

inline fun View.startPhoneIntent(number: String, message: String = "") = context.startPhoneIntent(number, message)

inline fun View.startPhoneIntent(number: String, message: Int) = context.startPhoneIntent(number, message)

inline fun View.backgroundTint(resId: Int) {
    // Same effect as backgroundTintList(resId) above.
    backgroundTintList = context.colorStateList(resId)
}

/**
 * One-shot listener: it runs on the next global layout and then removes itself, so later layout
 * passes do not call it again.
 */
inline fun View.onLayoutWasDrawnListener(crossinline onLayoutWasDrawn: (view: View) -> Unit) =
    viewTreeObserver.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            onLayoutWasDrawn(this@onLayoutWasDrawnListener)
            // Removal comes after the callback, so if the callback throws, the listener stays
            // registered.
            viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    })

/**
 * The listener is attached to the android.R.id.content view and stays registered, so execute runs
 * on every global layout, often with the same value several times in a row.
 */
inline fun View.onKeyboardVisibleListener(crossinline execute: (isKeyboardVisible: Boolean) -> Unit) {
    val activityRoot = rootView.findViewById<View>(android.R.id.content)
    activityRoot.viewTreeObserver.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val r = Rect()
            activityRoot.getWindowVisibleDisplayFrame(r)
            // The difference is the part of the root view below the visible frame; with a root
            // height of 2000 and a visible bottom of 1200 it is 800, above the threshold of 300,
            // so the keyboard counts as visible.
            val heightDiff = activityRoot.rootView.height - r.bottom
            // The keyboard counts as visible when it hides more than 15% of the root view height.
            val isKeyboardVisible = heightDiff > activityRoot.rootView.height * 0.15
            execute(isKeyboardVisible)
        }
    })
}

inline fun ImageView.imageTintList(resId: Int) {
    imageTintList = context.colorStateList(resId)
}

/**
 * getApplicationIcon throws NameNotFoundException when no installed package has this name; the
 * annotation declares it for Java callers, and the icon is then passed to the load overload below.
 */
@Throws(PackageManager.NameNotFoundException::class)
inline fun ImageView.loadAppsIcon(packageName: String) = load(context.packageManager.getApplicationIcon(packageName))

/**
 * The favicon is loaded into a custom target instead of straight into the view, so the drawable
 * can be checked before it is shown.
 */
inline fun ImageView.loadWebsiteIcon(domain: String) =
    Glide.with(this)
        .load("https://www.google.com/s2/favicons?sz=64&domain=$domain")
        .into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(
                resource: Drawable,
                transition: Transition<in Drawable>?
            ) {
                // The bitmap is never drawn; it only gives a byte count of width times height
                // times 4, so an 8x32 icon also totals 1024; createBitmap throws if either
                // intrinsic dimension is zero or negative.
                val bitmap = Bitmap.createBitmap(
                    resource.intrinsicWidth,
                    resource.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
                // Icons of 1024 bytes (16x16 at ARGB_8888) are not shown.
                if (bitmap.byteCount != 1024) {
                    setImageDrawable(resource)
                } else {
                    Log.d("myLogs", "com.teltaren.client.util.ViewUtilKt.loadWebsiteIcon_when_else")
                }
            }

            // Nothing is cleared here, so a drawable set earlier stays on the view.
            override fun onLoadCleared(placeholder: Drawable?) {}
        })


/**
 * Returns the ImageView held by the Glide view target, not the request.
 */
inline fun ImageView.load(model: Any?, error: Int = 0) = Glide.with(this).load(model).error(error).into(this).view
inline fun ImageView.load(
    model: Any?,
    requestOptions: RequestOptions? = null,
    @DrawableRes placeholder: Int = android.R.color.transparent,
    @DrawableRes error: Int = placeholder,
    noinline function: (isOk: Boolean) -> Unit,
) = Glide.with(this)
    .load(model)
    .listener(object : RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            function(false)
            return false
        }

        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            function(true)
            return false
        }
    })
    .error(error)
    .apply(requestOptions ?: RequestOptions())
    .into(this).view

inline fun ImageView.loadNotCache(model: Any?, error: Int = 0) = Glide.with(this).load(model)
    .diskCacheStrategy(DiskCacheStrategy.NONE)
    .skipMemoryCache(false)
    .error(error)
    .into(this).view

inline fun Spinner.onItemSelectedListener(crossinline onItemSelected: (position: Int?) -> Unit) {
    // Only onItemSelected calls the lambda, and it passes a non-null position; onNothingSelected
    // does nothing, so the lambda is never given null.
    onItemSelectedListener = object : OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = onItemSelected(position)
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
}

/* ------------------------------- TextView --------------------------- */

inline fun TextView.drawables(@DrawableRes start: Int, @DrawableRes top: Int, @DrawableRes end: Int, @DrawableRes bottom: Int) =
    setCompoundDrawablesWithIntrinsicBounds(start, top, end, bottom)

inline fun TextView.drawablesStart(@DrawableRes resId: Int) = drawables(resId, 0, 0, 0)
inline fun TextView.drawablesTop(@DrawableRes resId: Int) = drawables(0, resId, 0, 0)
inline fun TextView.drawablesEnd(@DrawableRes resId: Int) = drawables(0, 0, resId, 0)
inline fun TextView.drawablesBottom(@DrawableRes resId: Int) = drawables(0, 0, 0, resId)

inline fun TextView.text(@StringRes stringId: Int) = setText(context.string(stringId))
inline fun TextView.text(@StringRes stringId: Int, vararg formatArgs: Any?) = setText(context.string(stringId, *formatArgs))

inline fun TextView.font(@FontRes resId: Int) = setTypeface(context.font(resId))
inline fun TextView.textColor(@ColorRes colorId: Int) = setTextColor(context.color(colorId))

/**
 * The watcher acts only on later edits, so a field that starts empty shows no error until its text
 * changes; it is returned so the caller can remove it.
 */
inline fun TextInputLayout.createRequiredField(editText: EditText, @StringRes resId: Int) = object : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // Error text and isErrorEnabled are switched together, on when the text is empty and off
        // otherwise.
        error = if (s.isNullOrEmpty()) context.string(resId) else null
        isErrorEnabled = s.isNullOrEmpty()
    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
}.let {
    editText.addTextChangedListener(it)
    it
}

/**
 * Reading this property has side effects; the call inside uses parentheses, so it resolves to
 * View's member requestFocus() and not back to this property.
 */
inline val EditText.requestFocus: Unit get() {
    this.requestFocus()
    this.showKeyboard()
}

inline val EditText.clearFocus: Unit get() {
    this.clearFocus()
    this.hideKeyboard()
}

/**
 * A non-empty value is wrapped in a SpannableStringBuilder, while an empty value clears the
 * existing Editable in place rather than replacing it.
 */
inline var EditText.string: String
    get() = text.toString()
    set(value) = if (value.isNotEmpty()) setText(SpannableStringBuilder(value)) else text.clear()

inline fun TextView.onTextChangedListener(
    noinline beforeTextChanged: (text: CharSequence, start: Int, count: Int, after: Int) -> Unit = { _, _, _, _ -> },
    noinline onTextChanged: (text: CharSequence, start: Int, before: Int, count: Int) -> Unit = { _, _, _, _ -> },
    noinline afterTextChanged: (s: String) -> Unit = {}
): TextWatcher {
    // Null text from the framework reaches the lambdas as an empty string.
    val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) =
            beforeTextChanged(text ?: "", start, count, after)

        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) =
            onTextChanged(text ?: "", start, before, count)

        override fun afterTextChanged(s: Editable?) = afterTextChanged(s.toString())
    }
    addTextChangedListener(textWatcher)
    return textWatcher
}

inline fun TextView.onAfterTextChangedListener(noinline afterTextChanged: (s: String) -> Unit = {}) =
    onTextChangedListener(afterTextChanged = afterTextChanged)

/**
 * A null receiver does nothing; when isMinusOne() holds for resId, the error is cleared instead of
 * set.
 */
inline fun EditText?.error(@StringRes resId: Int) = this?.let { error = if (resId.isMinusOne()) null else context.string(resId) }

/**
 * A null receiver registers nothing and returns null.
 */
inline fun <T> EditText?.onDoneClickListener(noinline onDoneClick: (trimmedText: String) -> T) = this?.onActionClickListener(EditorInfo.IME_ACTION_DONE, onDoneClick)
/**
 * The lambda gets the trimmed text, so "  ab " arrives as "ab".
 */
inline fun <T> EditText.onActionClickListener(action: Int, noinline onDoneClick: (trimmedText: String) -> T) = setOnEditorActionListener { _, actionId, _ ->
    if (actionId == action) {
        onDoneClick(text.toString().trim())
        // Returning true consumes the action; any other action returns false and keeps its default
        // IME handling.
        true
    } else {
        false
    }
}

/**
 * The callback stays registered for the life of the pager, because registerOnPageChangeCallback
 * returns no handle here.
 */
inline fun ViewPager2.onPageSelectedListener(crossinline onPageSelected: (position: Int) -> Unit) = registerOnPageChangeCallback(object : OnPageChangeCallback() { override fun onPageSelected(position: Int) {super.onPageSelected(position); onPageSelected(position)} })

/**
 * listView is null until the popup has a list, and then isShown is null too; that nullable value
 * is passed to the unshown getOrFalse.
 */
inline fun ListPopupWindow.isShow() = getOrFalse(listView?.isShown)

/**
 * Resolves the string through the builder's context with formatArgs spread before it is passed to
 * the CharSequence overload.
 */
inline fun Builder.setTitle(@StringRes stringId: Int, vararg formatArgs: Any?) = setTitle(context.string(stringId, *formatArgs))
inline fun Builder.setMessage(@StringRes stringId: Int, vararg formatArgs: Any?) = setMessage(context.string(stringId, *formatArgs))
