/*
 * Holds the data classes that Gson fills from server JSON and that the app passes around locally,
 * all nested in Models so callers refer to them as Models.Server, Models.Widget and so on. A
 * property with @SerializedName takes its JSON key from the annotation, and an unannotated
 * property is read and written under its own Kotlin name. Some classes hold others, such as
 * WidgetList to Widget to WidgetSettings and ChartData to RowData, so one Gson call fills the
 * whole tree. As data classes they get equals, hashCode and copy over their constructor
 * properties, which matters where those properties are mutable or hold objects compared by
 * identity.
 */
package com.teltaren.client.util

import com.google.gson.annotations.SerializedName
import com.teltaren.client.ui.activities.project.ProjectTasksActivity
import java.util.Date
import java.util.Timer

/**
 * Models has no members of its own and only groups the nested classes; they are not inner, so none
 * of them holds a reference to a Models instance.
 */
class Models {

    /**
     * Every parameter has a default, so Kotlin emits a no-argument constructor; Gson uses it, and
     * a key missing from the JSON leaves 0 or "" in place. The ServerAddress key lands in the
     * property spelled adress.
     */
    data class Server(
        @SerializedName("ServerId")
        var id: Int = 0,
        @SerializedName("ServerName")
        var name: String = "",
        @SerializedName("ServerUrl")
        var url: String = "",
        @SerializedName("ServerAddress")
        var adress: String = "",
        @SerializedName("LogoUrl")
        var logoUrl: String = ""
    )

    /**
     * read is the only var here, so an item's read flag can be changed in place without copy().
     */
    data class OptimumNews(
        @SerializedName("Id")
        val id: Int,
        @SerializedName("Title")
        val title: String = "",
        @SerializedName("DateStart")
        val dateStart: String = "",
        @SerializedName("DateEnd")
        val dateEnd: String = "",
        @SerializedName("Read")
        var read: Boolean,
        @SerializedName("FullViewUrl")
        val fullViewUrl: String = ""
    )

    data class OptimumMaterials(
        @SerializedName("Subjects")
        val subjects: List<MaterialSubject> = listOf(),
        @SerializedName("Files")
        val files: List<MaterialFile> = listOf()
    )

    data class MaterialSubject(
        @SerializedName("LMaterialId")
        val lMaterialId: Int = 0,
        @SerializedName("MaterialName")
        val materialName: String = "",
        @SerializedName("MaterialText")
        val materialText: String = ""
    )

    /**
     * LMaterialId is the same key MaterialSubject carries, so entries of OptimumMaterials.files
     * can be matched to entries of subjects on that value.
     */
    data class MaterialFile(
        @SerializedName("Id")
        val id: Int = 0,
        @SerializedName("LMaterialId")
        val lMaterialId: Int = 0,
        @SerializedName("FileName")
        val fileName: String = "",
        @SerializedName("FileUrl")
        val fileUrl: String = ""
    )

    /**
     * RowCount is stored as sent; nothing here ties count to list.size, so the two can differ.
     */
    data class WidgetList(
        @SerializedName("RowCount")
        val count: Int,
        @SerializedName("RowValues")
        val list: List<Widget> = emptyList()
    )

    /**
     * fragmentUpdateId has no annotation and starts as the creation time in milliseconds. It takes
     * part in equals and hashCode, so two Widgets with the same server fields built a millisecond
     * apart compare unequal, and assigning a new time makes an instance unequal to copies taken
     * before.
     */
    data class Widget(
        @SerializedName("Id")
        val id: Int,
        @SerializedName("TypeId")
        val typeId: Int,
        @SerializedName("Name")
        val name: String = "",
        @SerializedName("Description")
        val description: String = "",
        @SerializedName("FullViewUrl")
        val fullViewUrl: String? = null,
        @SerializedName("Settings")
        val settings: WidgetSettings? = null,
        var fragmentUpdateId: Long = Date().time
    )

    /**
     * barType is the only nullable property, so a null here has to be handled by whoever reads the
     * settings.
     */
    data class WidgetSettings(
        @SerializedName("ChartType")
        val chartType: Int,
        @SerializedName("ShowLegend")
        val showLegend: Boolean,
        @SerializedName("ShowChartValues")
        val showChartValues: Boolean,
        @SerializedName("ShowChartSum")
        val showChartSum: Boolean,
        @SerializedName("GroupByField")
        val groupByField: String = "",
        @SerializedName("ShowAsPercents")
        val showAsPercents: Boolean,
        @SerializedName("BarType")
        val barType: Int?,
        @SerializedName("MergeTooltip")
        val mergeTooltip: Boolean = false,
        @SerializedName("ShowValueAndPercents")
        val showValueAndPercents: Boolean = false
    )

    /**
     * list has no default, so Kotlin callers must always pass the rows when constructing
     * ChartData.
     */
    data class ChartData(
        @SerializedName("SumLabel")
        val sumLabel: String = "",
        @SerializedName("RowValues")
        val list: List<RowData>
    )

    /**
     * These keys are camelCase (isLayerVisible, markerSettings) rather than the PascalCase used
     * elsewhere, and the list is stored under markerSettings, so stored or sent JSON must use
     * exactly these names.
     */
    data class ProjectMarkerSettings(
        @SerializedName("isLayerVisible")
        var isLayerVisible: Boolean = false,
        @SerializedName("isLayerExpanded")
        var isLayerExpanded: Boolean = true,
        @SerializedName("markerSettings")
        var list: List<MarkerSettings> = listOf()
    )

    /**
     * values is null rather than empty by default, so readers must tell no values apart from an
     * empty list; selected and isExpanded are mutable flags that take part in equality.
     */
    data class MarkerSettings(
        @SerializedName("FieldId")
        val fieldId: Int = 0,
        @SerializedName("RoleId")
        val roleId: Int = 0,
        @SerializedName("FieldName")
        val fieldName: String = "",
        @SerializedName("ValuesSettingsEnabled")
        val valuesSettingsEnabled: Boolean = false,
        @SerializedName("Values")
        val values: List<LayerFilterItemValues>? = null,
        @SerializedName("selected")
        var selected: Boolean = false,
        @SerializedName("isExpanded")
        var isExpanded: Boolean = true
    )

    data class NaimixData(
        var deeplink: String = "",
        var serverId: Int = 0,
        var projectId: Int = 0,
        var state: Int = 0,
        var formId: Int = 0,
        var previousActiveServerId: Int = 0,
        var previousActiveProjectId: Int = 0,
        var previousToken: String = "",
        var previousActiveUser: String = ""
    ) {
        // Puts every property back to its constructor default, so after clear() the object equals
        // NaimixData(). A property added to the constructor must also be reset here to keep that
        // true.
        fun clear() {
            deeplink = ""
            serverId = 0
            projectId = 0
            state = 0
            formId = 0
            previousActiveServerId = 0
            previousActiveProjectId = 0
            previousToken = ""
            previousActiveUser = ""
        }
    }

    data class AiletField(
        var id: Int = 0,
        var name: String = ""
    )

    /**
     * ProjectId maps to project_id. The checked flag has no annotation and is read and written
     * under the key checked, defaulting to false when absent.
     */
    data class ReasonReject(
        @SerializedName("Id")
        val id: Int,
        @SerializedName("Text")
        val text: String = "",
        @SerializedName("ProjectId")
        val project_id: Int,
        var checked: Boolean = false
    )

    data class DictaphoneSettings(
        var time: Long = 0,
        var formId: Int = 0,
        var fieldId: Int = 0,
        var audioPath: String = ""
    )

    /**
     * With no annotations, the JSON keys are the property names as written: IdComment,
     * DateComment, TextComment, UserName, RoleName.
     */
    data class Comment(
        val IdComment: Int,
        val DateComment: String = "",
        val TextComment: String = "",
        val UserName: String = "",
        val RoleName: String = ""
    )

    /**
     * localErrorCode, message and reportUrl carry no annotation, so they use their Kotlin names as
     * keys and keep their defaults when the JSON lacks them.
     */
    data class RecognitionItemInfo(
        @SerializedName("FieldId")
        val fieldId: Int = 0,
        @SerializedName("State")
        var state: Int = 0,
        @SerializedName("FieldName")
        val fieldName: String = "",
        @SerializedName("Collapsed")
        var collapsed: Boolean = false,
        @SerializedName("RequestId")
        var requestId: Int = 0,
        @SerializedName("FormId")
        var formId: Int = 0,
        @SerializedName("ProjectId")
        var projectId: Int = 0,
        @SerializedName("CollapsedAfterCreated")
        var collapsedAfterCreated: Boolean = false,
        var localErrorCode: Int = 0,
        var message: String = "",
        var reportUrl: String = ""
    )

    /**
     * All parameters have defaults, so Gson keeps them for missing keys: a row without Value has
     * Value null, and one without Label has Label "". An explicit JSON null still makes Label
     * null, which is why it is nullable.
     */
    data class RowData(
        @SerializedName("Label")
        val Label: String? = "",
        @SerializedName("DatePeriod")
        val DatePeriod: String = "",
        @SerializedName("Value")
        var Value: Float? = null,
        @SerializedName("Color")
        val Color: String? = null,
        @SerializedName("ValueTooltip")
        val ValueTooltip: String? = null
    )

    /**
     * The condition strings default to "" but are nullable, so an explicit JSON null reaches
     * readers as null.
     */
    data class FieldRequiredRule(
        @SerializedName("sourceField")
        val sourceField: Int,
        @SerializedName("sourceFieldCondition")
        val sourceFieldCondition: String? = "",
        @SerializedName("targetField")
        val targetField: Int,
        @SerializedName("targetFieldCondition")
        val targetFieldCondition: String? = ""
    )

    data class SmartFieldInfo(
        var id: Int = 0,
        var photoCount: Int = 0
    )

    data class OldestWidgetData(
        var data: String = "",
        var date: String = ""
    )

    data class AnalyticsList(
        @SerializedName("Array")
        val data: List<AnalyticsItem> = listOf()
    )

    data class AnalyticsItem(
        @SerializedName("Id")
        val id: Int,
        @SerializedName("Name")
        val name: String = "",
        @SerializedName("Comments")
        val comments: String = "",
        @SerializedName("Link")
        val link: String = "",
        @SerializedName("RepType")
        val retType: Int
    )

    data class LayerFilterItemValues(
        @SerializedName("Value")
        val value: String? = null,
        @SerializedName("Text")
        val text: String = "",
        @SerializedName("Color")
        val color: String = "",
        @SerializedName("FormIds")
        val formIds: List<Int>? = null,
        @SerializedName("selected")
        var selected: Boolean = false
    )

    data class MarkerData(
        var title: String = "",
        var markers: List<MarkerItem> = listOf()
    )

    data class MarkerItem(
        var color: String = "",
        var text: String = ""
    )

    /**
     * Every parameter has a default, so value stays 2 when the JSON omits Value or when built with
     * no arguments.
     */
    data class BranchSetting(
        @SerializedName("Fields")
        var fields: List<Int> = emptyList(),
        @SerializedName("Name")
        var name: String = "",
        @SerializedName("Value")
        var value: Int = 2
    )

    /**
     * StringBuilder compares by identity, so equality of two FilterRows compares builder
     * references, not their text. copy() shares the same builders, so appending through a copy
     * changes the original.
     */
    data class FilterRows(
        var lTableId: StringBuilder = StringBuilder(),
        var aTableId: StringBuilder = StringBuilder()
    )

    data class NewTaskData(
        var taskId: Int = 0,
        var name: String = "",
        var description: String = "",
        var startDate: String = "",
        var endDate: String = "",
        var role: String = "",
        var tradePoints: String = "",
        var userCount: String = "",
        var reportDate: String = "",
        var roleId: Int = 0,
        var files: List<String> = listOf()
    )

    /**
     * task_type and acc_user_id stay null until set, so readers must check for null before use.
     */
    data class TaskIntentInfo(
        var task_id: Int = 0,
        var trade_point_id: Int = 0,
        var form_id: Int = 0,
        var needToFinish: Boolean = false,
        var task_type: ProjectTasksActivity.TaskType? = null,
        var acc_user_id: String? = null
    )

    /**
     * timer has no default and must always be passed. Equality and hashing use the Timer's
     * identity, and copy() shares the same Timer, so cancelling it through a copy also cancels it
     * for the original.
     */
    data class TimerRecognize(
        val projectId: Int = 0,
        val formId: Int = 0,
        val fieldId: Int = 0,
        val taskId: Int = 0,
        var state: Int = 0,
        val timer: Timer
    )

    /**
     * statuses is null rather than empty when the JSON omits it, while every permission flag
     * defaults to false.
     */
    data class RoleSettings(
        @SerializedName("RoleId")
        val roleId: Int = 0,
        @SerializedName("Statuses")
        val statuses: List<Status>? = null,
        @SerializedName("AllowMassRejecting")
        val allowMassRejecting: Boolean = false,
        @SerializedName("DisallowSettingApprovedStatus")
        val disallowSettingApprovedStatus: Boolean = false,
        @SerializedName("DisallowSettingEditedStatus")
        val disallowSettingEditedStatus: Boolean = false,
        @SerializedName("DisallowFormEditing")
        val disallowFormEditing: Boolean = false,
        @SerializedName("DisallowFormsFilling")
        val disallowFormsFilling: Boolean = false,
        @SerializedName("AllowRejectingApprovedForm")
        val allowRejectingApprovedForm: Boolean = false,
        @SerializedName("AllowAcceptingApprovedForm")
        val allowAcceptingApprovedForm: Boolean = false,
        @SerializedName("AllowAcceptingFilledForm")
        val allowAcceptingFilledForm: Boolean = false
    )

    data class Status(
        @SerializedName("StatusId")
        val statusId: Int = 0,
        @SerializedName("Projects")
        val projects: Boolean = false,
        @SerializedName("Analytics")
        val analytics: Boolean = false,
        @SerializedName("Forms")
        val forms: Int = 0,
        @SerializedName("Form")
        val form: Int = 0
    )

    /**
     * color is an Int here, unlike the String colors in RowData and LayerFilterItemValues, so JSON
     * for this class must send a number under color.
     */
    data class WidgetLegend(
        @SerializedName("color")
        val color: Int,
        @SerializedName("text")
        val text: String = ""
    )

    data class StatusFilterItem(
        var id: Int = 0,
        var name: String = "",
        var value: Boolean = false
    )
}
