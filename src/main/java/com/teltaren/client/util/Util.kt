/*
 * Collects stateless helpers used across the client: opening the store page, reading device info,
 * stripping HTML, reading annotations, wrappers that swallow exceptions, lookups in model lists,
 * Russian plural wording, and building SQL fragments and map marker icons from filter selections.
 * The filter helpers change the `selected` and `isExpanded` flags of the passed items in place and
 * return the same list, so callers see the changes through both references. The three layer-filter
 * string builders read only selected items and produce text to embed in a larger query.
 * mergeLayers copies the selection held by the first selected item of the database list onto the
 * matching server item.
 */
package com.teltaren.client.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.Html
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.gson.annotations.SerializedName
import com.teltaren.client.OApplication
import com.teltaren.client.R
import kotlin.reflect.KClass

/* Открывает страницу приложения в Google play */
fun Activity.rateApp() {
    // If no installed app handles the market scheme, the ActivityNotFoundException leads to the
    // web store page instead; an exception from that second start is not caught.
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    } catch (e: ActivityNotFoundException) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
    }
}

/* Возвращает производителя и модель смартфона, если у модели нет производителя, его добавляет к ней */
fun getDeviceManufacturerAndModel(): String = Build.MODEL.addManufacturer()
/**
 * The manufacturer is appended after the model, not prepended. For example, model "Pixel 7" with
 * manufacturer "Google" gives "Pixel 7 Google". The prefix check is case-sensitive.
 */
private fun String.addManufacturer(): String {
    val manufacturer = Build.MANUFACTURER
    if (!this.startsWith(manufacturer)) return "$this $manufacturer"
    return this
}

/* Удаляет HTML тэги из строки */
val String?.formatFromHtml: String
    get() {
        return if (this != null) {
            // FROM_HTML_MODE_LEGACY needs API 24 or later. A null receiver yields an empty string
            // rather than null.
            Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            ""
        }
    }

/* Возвращает заданную аннотацию класса или null, если такой аннотации нет у класса */
fun <A : Annotation> Any.annotation(annotation: KClass<A>): A? = this::class.java.getAnnotation(annotation.java)

/* Возвращает имя, с которым сериализуется данный класс - Gson */
val Any.serializedName: String
    get() {
        // Reads the annotation from the runtime class of the receiver; a class without it yields
        // an empty string.
        return annotation(SerializedName::class)?.value ?: ""
    }

/* Синхронный блок */
fun <T> Any.sync(block: () -> T) = synchronized(this) { block() }

/* Выполняет блок кода в случае истинности заданного условия */
fun runIf(predicate: Boolean, run: () -> Unit) {
    if (predicate) {
        run()
    }
}

/* Eсли операция succeeded возвращает результат операции, если нет возвращает or */
inline fun <T : Any?> tryOr(or: T, get: () -> T): T {
    // result starts as the fallback, so it is returned unchanged when get throws. Only Exception
    // subclasses are caught; Errors still propagate.
    var result = or
    try {
        result = get()
    } catch (_: Exception) {}
    return result
}

/* Eсли операция succeeded ничего не произойдет, в случае failed Exception сожрется */
inline fun <T> tryTo(get: () -> T) {
    // The value returned by get is discarded.
    try {
        get()
    } catch (_: Exception) { }
}

/**
 * Runs block only for a non-null receiver, passing it as a non-null T.
 */
fun <T: Any> T?.make(block: (T) -> Unit) {
    if (this != null) {
        block(this)
    }
}

fun getTimeZoneOffset(): Int {
    val timeZone = defaultTimeZone
    return getOffset(timeZone).toInt()
}

fun getSettingByRoleId(projectRoleSettings: List<Models.RoleSettings>, roleId: Int): Models.RoleSettings? {
    // firstOrNull returns the first match, so later entries with the same roleId are ignored; it
    // returns null when nothing matches.
    return projectRoleSettings.firstOrNull { it.roleId == roleId }
}

fun findRecognizePanel(list: ArrayList<Models.RecognitionItemInfo>, taskId: Int): Models.RecognitionItemInfo? {
    // The task id is compared against requestId.
    return list.firstOrNull { it.requestId == taskId }
}

fun findRecognizePanel(list: ArrayList<Models.RecognitionItemInfo>, formId: Int, fieldId: Int): Models.RecognitionItemInfo? {
    return list.firstOrNull { it.formId == formId && it.fieldId == fieldId }
}

fun findTimerRecognize(list: ArrayList<Models.TimerRecognize>, taskId: Int): Models.TimerRecognize? {
    return list.firstOrNull { it.taskId == taskId }
}

fun findTimerRecognizeByFieldId(list: ArrayList<Models.TimerRecognize>, projectId: Int, formId: Int, fieldId: Int): Models.TimerRecognize? {
    // All three ids must match.
    return list.firstOrNull { it.projectId == projectId && it.formId == formId && it.fieldId == fieldId }
}

/* Состояние 4 - ошибка распознавания */
fun findRecognizePanelInErrorState(list: ArrayList<Models.RecognitionItemInfo>): Models.RecognitionItemInfo? {
    return list.firstOrNull { it.state == 4 }
}

/* Состояние 2 - ожидание распознавания */
fun findRecognizePanelInWaitState(list: ArrayList<Models.RecognitionItemInfo>): Models.RecognitionItemInfo? {
    return list.firstOrNull { it.state == 2 }
}

/* Состояние 3 - распознавание завершено */
fun checkRecognizePanelAllStateDone(list: ArrayList<Models.RecognitionItemInfo>): Boolean {
    // all returns true for an empty list.
    return list.all { it.state == 3 }
}

fun getAiletFieldIdByName(list: List<Models.AiletField>, fieldName: String): Int {
    val field = list.firstOrNull { it.name == fieldName }
    // Returns 0 when no field has that name.
    return field?.id ?: 0
}

/**
 * Picks the noun form that follows a count. For 12, 12 % 100 / 10 is 1, so the first branch wins
 * for every number ending in 11 to 19. 21 gives "анкету", 23 gives "анкеты" and 25 gives "анкет".
 */
fun getFormAddition(num: Int): String {
    return when {
        num % 100 / 10 == 1 -> "анкет"
        num % 10 == 1 -> "анкету"
        num % 10 == 2 -> "анкеты"
        num % 10 == 3 -> "анкеты"
        num % 10 == 4 -> "анкеты"
        else -> "анкет"
    }
}

fun getLayerFilterString(list: List<Models.LayerFilterItemValues>): String {
    var result = ""
    list
        .filter { it.selected }
        .forEach {
            // Doubling single quotes escapes them inside an SQL string literal.
            val text = it.text.replace("'", "''")
            // The pattern requires a space before the text and ", " after it, so it matches the
            // value only as a comma-terminated entry within title.
            result += "title like \'% $text, %\' or "
        }
    // Drops the trailing "or " so the pieces join with OR. With nothing selected the result is an
    // empty string.
    return result.removeSuffix("or ")
}

fun getLayerFilterCaseString(list: List<Models.LayerFilterItemValues>): String {
    var result = ""
    list
        .filter { it.selected }
        .forEach {
            val text = it.text.replace("'", "''")
            // Each selected item adds one WHEN branch yielding its color. A CASE takes the first
            // branch that matches, so list order decides ties.
            result += " when title like \'% $text, %\' then '${it.color}' "
        }
    result = "case $result end as color"
    return result
}

fun getLayerFilterCaseByFormId(list: List<Models.LayerFilterItemValues>): String {
    var result = ""
    list
        .filter { it.selected }
        .forEach {
            // joinToString uses ", " as its default separator, which builds the IN list; a null
            // formIds renders as the text "null".
            result += " when FormId in (${it.formIds?.joinToString()}) then '${it.color}' \n"
        }
    result = "case\n $result end as color"
    return result
}

fun getFormIdsList(list: List<Models.LayerFilterItemValues>): List<Int> {
    return list
        .filter { it.selected }
        .map { it.formIds }
        .fold(ArrayList<Int>()) { acc, formIds ->
            if (formIds != null) acc.addAll(formIds)
            acc
        }
}

fun groupColors(list: List<String>): Map<String, List<String>>{
    // Each distinct string maps to all its occurrences. For example, ["red","blue","red"] gives
    // red→[red,red] and blue→[blue].
    return list.groupBy { it }
}

fun getMarkerIcon(color: String): BitmapDescriptor {
    val drawable = ContextCompat.getDrawable(OApplication.getAppContext(), R.drawable.marker_svg)
    // parseColor throws IllegalArgumentException for a string it cannot parse.
    drawable?.setTint(Color.parseColor(color))
    // Rasterises the drawable at its intrinsic size in ARGB_8888 for use as a map marker bitmap.
    val bitmap = drawable!!.toBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    return BitmapDescriptorFactory.fromBitmap(bitmap)
}

fun mergeLayers(listDB: List<Models.MarkerSettings>, listServer: List<Models.MarkerSettings>): List<Models.MarkerSettings> {
    val listMerged = arrayListOf<Models.MarkerSettings>()
    // The result keeps the server items in server order; at most one of them is then modified.
    listMerged.addAll(listServer)
    // Only the first selected database layer is considered.
    val layerDB = listDB.firstOrNull { it.selected }
    layerDB?.let {
        val layerServer = listServer.firstOrNull { it.fieldId == layerDB.fieldId}
        layerServer?.let {
            it.selected = true
            // indexOf uses equals and returns the first equal item's position.
            val index = listServer.indexOf(it)
            it.values?.let { stringValues ->
                layerDB.values?.let { stringValuesDB ->
                    stringValuesDB.forEach { valueDB ->
                        val layerValue = stringValues.firstOrNull { it.value == valueDB.value }
                        // Only values present in both lists take the database selection; the other
                        // server values keep theirs.
                        layerValue?.let {
                            it.selected = valueDB.selected
                        }
                    }
                }
            }

            // Writes the modified layer back at its position in the merged list.
            listMerged[index] = it
        }
    }
    return listMerged
}

fun setSelectedFilter(list: List<Models.MarkerSettings>, position: Int): List<Models.MarkerSettings> {
    if (list.isNotEmpty()) {
        // Only the first selected layer is cleared before the new one is marked.
        list.firstOrNull { it.selected }?.selected = false
        // An out-of-range position leaves no layer selected.
        if (position < list.size) {
            list[position].selected = true
            // A newly selected layer with no selected values gets all of them selected; null
            // values are skipped because null is not 0.
            if (list[position].values?.count { it.selected } == 0) {
                list[position].values?.forEach { it.selected = true }
            }
        }
        return list
    }
    return list
}

fun getSelectedFilter(list: List<Models.MarkerSettings>): Models.MarkerSettings? {
    return list.firstOrNull { it.selected }
}

fun setValueFilter(list: List<Models.LayerFilterItemValues>, position: Int): List<Models.LayerFilterItemValues> {
    val count = list.count { it.selected }

    // With [A,B,C] all selected, tapping B leaves only B selected. With only B selected, tapping B
    // selects all again. Any other state just toggles B.
    if (count == 1 && list[position].selected) {
        list.forEach { it.selected = true }
    }else if (count == list.size) {
        list.forEach { it.selected = false }
        list[position].selected = true
    } else {
        list[position].selected = !list[position].selected
    }

    return  list
}

fun setExpandedFilter(list: List<Models.MarkerSettings>, isExpand: Boolean): List<Models.MarkerSettings> {
    list.forEach { it.isExpanded = isExpand }
    return list
}

fun getBranchesByValue(list: List<Models.BranchSetting>, value: Int): Models.BranchSetting? {
    return list.firstOrNull { it.value == value }
}

/* Eсли операция succeeded возвращает результат операции, если нет возвращает null */
inline fun <T : Any?> tryOrNull(get: () -> T): T? = tryOr(null, get)
