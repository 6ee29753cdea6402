/*
 * Wraps each backend action the app uses in one Volley request. Each method builds its own map of
 * form fields naming the module and action, queues a GsonRequest (or a multipart request for
 * uploads) on the shared volleyHelper, and passes the parsed reply to the caller's lambda from the
 * response listener. Several replies are also cached in DataStorage (work orders, inbox items,
 * subcontractors, extra-hours work orders), and callers read those fields inside their lambda.
 * Some calls chain into others: confirmMany reloads the extra-hours list, markAsCompleted reloads
 * all work orders, readInboxItem reloads the inbox, and appendPushToken follows with
 * updatePushProfile. Every method that reads the employee id needs login to have saved a profile
 * first.
 */
package nl.melbetor.api

import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson
import nl.melbetor.R
import nl.melbetor.helper.ApiHelper
import nl.melbetor.helper.AvgHelper
import nl.melbetor.helper.DataStorage
import nl.melbetor.helper.SharedPreferenceHelper
import nl.melbetor.model.CodeListEntry
import nl.melbetor.model.Employee
import nl.melbetor.model.HourRegistration
import nl.melbetor.model.HourRegistrationResponse
import nl.melbetor.model.Inbox
import nl.melbetor.model.Material
import nl.melbetor.model.MaterialRequestModel
import nl.melbetor.model.Message
import nl.melbetor.model.NotedMaterials
import nl.melbetor.model.PushProfile
import nl.melbetor.model.PushResponse
import nl.melbetor.model.SubContractor
import nl.melbetor.model.Tool
import nl.melbetor.model.ToolsRequestModel
import nl.melbetor.model.WorkOrder
import nl.melbetor.model.WorkOrderForExtraHours
import nl.melbetor.model.WorkOrderResponse
import nl.alverex.model.DefaultModel
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.ERROR
import nl.alverex.wemalibrary.GsonRequest
import nl.alverex.wemalibrary.INFO
import nl.alverex.wemalibrary.MultipartRequest
import nl.alverex.wemalibrary.VolleyHelper
import nl.alverex.wemalibrary.globalContext
import nl.alverex.wemalibrary.hashPassword
import nl.alverex.wemalibrary.showSnackbar

/**
 * Singleton gateway for the backend: every call builds a form-encoded POST, sends X-App-Token plus
 * X-App-Session-Token headers, and reports back through a completion lambda on the Volley
 * listener. Calls made after login send the saved SESSION preference (the default session token
 * from resources while none is saved); login, the password reset and the push calls send the
 * default session token.
 */
object Api {

    /**
     * Queue for every request built in this object. It is a var, so a VolleyHelper assigned here
     * is used by all later calls.
     */
    var volleyHelper = VolleyHelper()
    /**
     * clearParams replaces this map with an empty one. Each request method below declares its own
     * local params map, which shadows this field.
     */
    private var params = HashMap<String, String>()

    /**
     * Assigns a new empty map rather than clearing the old one, so any code still holding the
     * previous map keeps its entries.
     */
    fun clearParams() {
        params = HashMap<String, String>()
    }

    /**
     * Security functies
     * */

    fun login(mail: String, password: String, completionHandler: () -> Unit) {

        // A fresh map per call keeps the fields of one request apart from any other request queued
        // at the same time. Every method below follows this pattern.
        val params = HashMap<String, String>()

        // module and action together select the backend operation. The push methods send only
        // action, to Router.pushUrl, and uploadFile takes its module from its caller.
        params["module"] = "Employee"
        params["action"] = "login"

        params["user_name"] = mail
        // The plain password is never put into params; only the result of hashPassword() is sent.
        params["user_pass"] = password.hashPassword()

        // No error listener is passed to this request, so completionHandler can run only from the
        // success listener below, once a reply has parsed as Employee.
        volleyHelper.addToRequestQueue(GsonRequest<Employee>(
                Request.Method.POST,
                Router.securityUrl,
                Employee::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to globalContext.getString(R.string.default_session)
                ),
                Response.Listener { response ->
                    DialogHelper.hideProgressDialog()
                    // A parsed reply can still carry an error text. It is checked before the
                    // token, so a rejected login shows the server's own message.
                    if (response.error == null) {
                        // A reply with no error and no session token still counts as failed.
                        // Nothing is saved and completionHandler is not called.
                        if (response.app_session_token != null) {
                            SharedPreferenceHelper.savePreferenceString(SharedPreferenceHelper.SESSION, response.app_session_token!!)
                            // The profile is stored together with the session; later calls read
                            // SharedPreferenceHelper.getEmployee()!! and throw if no profile was saved.
                            SharedPreferenceHelper.saveProfile(response.user)
                            // Runs only after both the session token and the profile are stored.
                            // The caller can then make calls that read SESSION or getEmployee()
                            // right away.
                            completionHandler()
                        } else {
                            // Generic error text, shown when the login reply carries neither an
                            // error nor a token.
                            showSnackbar("Er is iets fout gegaan", INFO)
                        }
                    } else {
                        // The listener already hides the dialog at its top, so the dialog is
                        // hidden in this branch either way.
                        DialogHelper.hideProgressDialog()
                        // The server's error text is shown as it is. error was checked non-null in
                        // the condition above.
                        showSnackbar(response.error!!, INFO)
                    }
                }
        ))
    }

    /**
     * Sends the saved session token so the server can end that session. Local state changes only
     * when the reply has no error and carries both user and app_session_token.
     */
    fun logout(completionHandler: () -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "Employee"
        params["action"] = "logout"

        volleyHelper.addToRequestQueue(GsonRequest<Employee>(
                Request.Method.POST,
                Router.securityUrl,
                Employee::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    if (response.error == null && response.user != null && response.app_session_token != null) {
                        // An empty string is stored in place of the token. The profile saved by
                        // login is left as it is.
                        SharedPreferenceHelper.savePreferenceString(SharedPreferenceHelper.SESSION, "")
                        // On a failed or incomplete reply, completionHandler is skipped, while the
                        // dialog below is still hidden.
                        completionHandler()
                    }
                    // Placed after the check so the dialog is hidden on success and on failure
                    // alike.
                    DialogHelper.hideProgressDialog()
                }
        ))
    }

    /**
     * Push functies
     * */

    fun registerPushProfile(completionHandler: (PushResponse) -> Unit) {

        val params = HashMap<String, String>()

        // Only action is sent. Like the other push calls, this request sends the default session
        // token from resources, not the saved SESSION.
        params["action"] = "registerPushProfile"

        volleyHelper.addToRequestQueue(GsonRequest<PushResponse>(
                Request.Method.POST,
                Router.pushUrl,
                PushResponse::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to globalContext.getString(R.string.default_session)
                ),
                Response.Listener { response ->
                    if (response != null) {
                        // The caller receives the whole PushResponse. This method does not store a
                        // profile id, yet appendPushToken and updatePushProfile read
                        // PUSH_PROFILE_ID from preferences, so that id has to be saved elsewhere
                        // before they run.
                        completionHandler(response)
                        Log.e("PUSH", "CREATED")
                    }
                }
        ))
    }

    /**
     * Adds a device push token to the stored push profile. Once any reply parses, it continues
     * with updatePushProfile so that the profile is also linked to the employee id.
     */
    fun appendPushToken(pushwooshId: String) {

        val params = HashMap<String, String>()

        params["action"] = "appendPushToken"

        // Read from preferences with an empty default. Nothing here checks that a profile was
        // registered first.
        params["push_profile_id"] = SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.PUSH_PROFILE_ID, "")
        params["push_token"] = pushwooshId

        volleyHelper.addToRequestQueue(GsonRequest<PushResponse>(
                Request.Method.POST,
                Router.pushUrl,
                PushResponse::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to globalContext.getString(R.string.default_session)
                ),
                Response.Listener { response ->
                    Log.e("PUSH", "UPDATED")
                    // Called whatever the reply contains. That call uses getEmployee()!! and so
                    // needs a saved employee profile.
                    updatePushProfile()
                }
        ))
    }

    /**
     * Links the push profile to the logged-in employee. If no profile is saved, getEmployee()!!
     * throws before anything is queued.
     */
    fun updatePushProfile() {

        val params = HashMap<String, String>()

        params["action"] = "updatePushProfile"

        params["push_profile_id"] = SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.PUSH_PROFILE_ID, "")
        val gson = Gson()
        // The profile is sent as a JSON string inside one form field. The PushProfile is built
        // from the employee _id only.
        params["push_profile"] = gson.toJson(PushProfile(SharedPreferenceHelper.getEmployee()!!._id))

        volleyHelper.addToRequestQueue(GsonRequest<PushResponse>(
                Request.Method.POST,
                Router.pushUrl,
                PushResponse::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to globalContext.getString(R.string.default_session)
                ),
                Response.Listener { response ->
                    Log.e("PUSH", "UPDATED")
                }
        ))
    }

    /**
     * Security functies
     * */

    fun forgotPass(user_name: String, completionHandler: () -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "Employee"
        params["action"] = "app_password_reset"

        params["user_name"] = user_name

        // Parsed as DefaultModel because only its error field is read.
        volleyHelper.addToRequestQueue(GsonRequest<DefaultModel>(
                Request.Method.POST,
                Router.securityUrl,
                DefaultModel::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to globalContext.getString(R.string.default_session)
                ),
                Response.Listener { response ->
                    DialogHelper.hideProgressDialog()
                    // completionHandler runs only when the server reports no error. The dialog was
                    // hidden before this check, in both branches.
                    if (response.error == null) {
                        completionHandler()
                    } else {
                        showSnackbar(response.error!!, INFO)
                    }
                }
        ))
    }

    /**
     * AVG functies
     * */

    fun getAvgConditions(completionHandler: (AvgHelper.AvgModel) -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "AVG"
        params["action"] = "getAllForApp"

        // The whole AvgModel reply is passed on. When response is null, completionHandler is not
        // called at all.
        volleyHelper.addToRequestQueue(GsonRequest<AvgHelper.AvgModel>(
                Request.Method.POST,
                Router.url,
                AvgHelper.AvgModel::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    if (response != null) {
                        completionHandler(response)
                    }
                }
        ))
    }

    /**
     * CodeList functies
     * */

    fun getAllCodeListEntries(completionHandler: (Array<CodeListEntry>) -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "CodeList"
        params["action"] = "getAllForApp"

        // The reply is parsed into the generic DefaultModel, and response.data.getItems converts
        // its data into the requested array type. The same pattern serves tools, materials,
        // messages, subcontractors, inbox items and work orders below.
        volleyHelper.addToRequestQueue(GsonRequest<DefaultModel>(
                Request.Method.POST,
                Router.url,
                DefaultModel::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    if (response != null) {
                        completionHandler(response.data.getItems(Array<CodeListEntry>::class.java))
                    } else {
                        // A null reply yields an empty array, so the caller gets a callback on
                        // both branches.
                        completionHandler(arrayOf())
                    }
                }
        ))
    }

    /**
     * WorkOrder functies
     * */

    fun requestMaterial(requestedMaterial: MaterialRequestModel?, tools: ToolsRequestModel?, completionHandler: () -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "WorkOrder"
        params["action"] = "submitStockroomRequest"

        // Both parts are optional. A null argument leaves its field out of the form, and with both
        // null the request carries only module and action.
        if (tools != null) {
            params["tool_request"] = Gson().toJson(tools)
        }

        if (requestedMaterial != null) {
            params["material_request"] = Gson().toJson(requestedMaterial)
        }

        // The reply is parsed but never read. The callback gets no result.
        volleyHelper.addToRequestQueue(GsonRequest<DefaultModel>(
                Request.Method.POST,
                Router.url,
                DefaultModel::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    if (response != null) {
                        // The same lambda runs whether or not response is null, so the callback
                        // does not tell the caller whether the request was accepted.
                        completionHandler()
                    } else {
                        completionHandler()
                    }
                }
        ))
    }

    /**
     * Sends tools to module ToolRequest as a single JSON content field. requestMaterial, by
     * contrast, sends tools as tool_request to WorkOrder submitStockroomRequest.
     */
    fun requestTools(requestedTools: ToolsRequestModel, completionHandler: () -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "ToolRequest"
        params["action"] = "addFromApp"

        params["content"] = Gson().toJson(requestedTools)

        volleyHelper.addToRequestQueue(GsonRequest<DefaultModel>(
                Request.Method.POST,
                Router.url,
                DefaultModel::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    if (response != null) {
                        // As in requestMaterial, both branches call completionHandler with no
                        // result.
                        completionHandler()
                    } else {
                        completionHandler()
                    }
                }
        ))
    }

    fun getAllTools(completionHandler: (Array<Tool>) -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "Tool"
        params["action"] = "getAllForApp"

        // Same flow as getAllCodeListEntries, with the items converted to Tool.
        volleyHelper.addToRequestQueue(GsonRequest<DefaultModel>(
                Request.Method.POST,
                Router.url,
                DefaultModel::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    if (response != null) {
                        // getItems is given the array class, so the JSON items are read directly
                        // into Array<Tool>.
                        completionHandler(response.data.getItems(Array<Tool>::class.java))
                    } else {
                        completionHandler(arrayOf())
                    }
                }
        ))
    }

    fun getAllMaterials(completionHandler: (Array<Material>) -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "Material"
        params["action"] = "getAllForApp"

        // Same flow as getAllTools, with the items converted to Material. A null reply again gives
        // an empty array.
        volleyHelper.addToRequestQueue(GsonRequest<DefaultModel>(
                Request.Method.POST,
                Router.url,
                DefaultModel::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    if (response != null) {
                        completionHandler(response.data.getItems(Array<Material>::class.java))
                    } else {
                        completionHandler(arrayOf())
                    }
                }
        ))
    }

    fun getNotedMaterials(workOrder: String, completionHandler: (NotedMaterials) -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "HourRegistration"
        params["action"] = "getNotedItems"
        params["workorder"] = workOrder

        // Here the request is typed to NotedMaterials, and that object's own data field is passed
        // on, so the reply type and the callback type are the same.
        volleyHelper.addToRequestQueue(GsonRequest<NotedMaterials>(
                Request.Method.POST,
                Router.url,
                NotedMaterials::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    val data = response?.data
                    // When there is no data, the caller's lambda is skipped and only the progress
                    // dialog is hidden. On this path the dialog closes without the caller doing
                    // anything.
                    if (data != null) {
                        completionHandler(data)
                    } else {
                        DialogHelper.hideProgressDialog()
                    }
                }
        ))
    }

    fun getAllWorkOrdersForEmployee(completionHandler: (WorkOrderResponse) -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "WorkOrder"
        params["action"] = "getAllForEmployee"
        // getEmployee()!! throws before any request is queued when no profile is saved. The same
        // holds for every method here that reads the employee _id.
        params["id"] = SharedPreferenceHelper.getEmployee()!!._id

        volleyHelper.addToRequestQueue(GsonRequest<WorkOrderResponse>(
                Request.Method.POST,
                Router.url,
                WorkOrderResponse::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    if (response != null) {
                        // The reply is cached before the callback runs, so code inside the
                        // callback can already read DataStorage.work_order_data.
                        DataStorage.work_order_data = response
                        completionHandler(response)
                    } else {
                        // A null reply gives an empty WorkOrderResponse and leaves
                        // DataStorage.work_order_data unchanged.
                        completionHandler(WorkOrderResponse())
                    }
                }
        ))
    }

    /**
     * HourRegistration functies
     * */

    fun getHourRegistrationForDate(date: String, workOrder: String, completionHandler: (HourRegistration?) -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "HourRegistration"
        params["action"] = "getForApp"

        // The employee id, date and work order together select one registration. date is sent in
        // the form the caller passes; it is not parsed here.
        params["employee"] = SharedPreferenceHelper.getEmployee()!!._id
        params["date"] = date
        params["workorder"] = workOrder

        volleyHelper.addToRequestQueue(GsonRequest<HourRegistrationResponse>(
                Request.Method.POST,
                Router.url,
                HourRegistrationResponse::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    if (response.error != null) {
                        // null tells the caller the server returned an error.
                        completionHandler(null)
                    } else {
                        // With no error, response.data is handed over as it is. The callback type
                        // allows null, so the caller must handle that case too.
                        completionHandler(response.data)
                    }
                }
        ))
    }

    fun confirmMany(start_date: String, end_date: String, completionHandler: () -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "HourRegistration"
        params["action"] = "confirmMany"

        // The date range is sent unchecked, together with the employee id, as three separate form
        // fields.
        params["id"] = SharedPreferenceHelper.getEmployee()!!._id
        params["start_date"] = start_date
        params["end_date"] = end_date

        // Parsed as WorkOrderResponse, but only checked for null.
        volleyHelper.addToRequestQueue(GsonRequest<WorkOrderResponse>(
                Request.Method.POST,
                Router.url,
                WorkOrderResponse::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    if (response != null) {
                        // On success the same completionHandler is forwarded. It runs only after
                        // DataStorage.extraHourWorkOrders has been reloaded, and it is skipped if
                        // that reload reports an error.
                        getAllForExtraHoursScreen(completionHandler)
                    } else {
                        // On a null reply the dialog is hidden here and completionHandler is not
                        // called.
                        DialogHelper.hideProgressDialog()
                        showSnackbar("Er is iets fout gegaan", INFO)
                    }
                }
        ))
    }

    /**
     * Inbox & Message functies
     * */

    fun getAllMessages(completionHandler: (Array<Message>) -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "Inbox"
        // Same module and action as getAllInboxItems, but here the items are parsed as Message and
        // returned to the caller instead of being cached.
        params["action"] = "getAllForEmployee"
        params["id"] = SharedPreferenceHelper.getEmployee()!!._id

        volleyHelper.addToRequestQueue(GsonRequest<DefaultModel>(
                Request.Method.POST,
                Router.url,
                DefaultModel::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    if (response != null) {
                        completionHandler(response.data.getItems(Array<Message>::class.java))
                    } else {
                        completionHandler(arrayOf())
                    }
                }
        ))
    }

    fun getAllSubContractors(completionHandler: () -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "Subcontractor"
        params["action"] = "getAllForApp"

        // Subcontractors are fetched without any employee id. The list is cached rather than
        // passed to the caller.
        volleyHelper.addToRequestQueue(GsonRequest<DefaultModel>(
                Request.Method.POST,
                Router.url,
                DefaultModel::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    if (response != null) {
                        // The caller reads DataStorage.subContractors inside its lambda.
                        DataStorage.subContractors = response.data.getItems(Array<SubContractor>::class.java).toList()
                        completionHandler()
                    } else {
                        // On a null reply the old cached list stays, and the lambda still runs.
                        completionHandler()
                    }
                }
        ))
    }

    /**
     * Sends the same Inbox markAsRead fields as readInboxItem. It then hands control to the caller
     * instead of reloading the inbox.
     */
    fun markMessageAsRead(messageID: String, completionHandler: () -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "Inbox"
        params["action"] = "markAsRead"
        params["receiver"] = SharedPreferenceHelper.getEmployee()!!._id
        params["id"] = messageID

        volleyHelper.addToRequestQueue(GsonRequest<DefaultModel>(
                Request.Method.POST,
                Router.url,
                DefaultModel::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    if (response.error == null) {
                        // completionHandler runs only on success. On error the server text is
                        // shown, and the dialog is not touched in either branch.
                        completionHandler()
                    } else {
                        showSnackbar(response.error!!, INFO)
                    }
                }
        ))
    }

    fun addHourRegistration(hourRegistration: HourRegistration, completionHandler: () -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "HourRegistration"
        params["action"] = "add"

        // The whole registration is serialized into one content field, so every property Gson
        // writes is sent.
        params["content"] = Gson().toJson(hourRegistration)

        volleyHelper.addToRequestQueue(GsonRequest<DefaultModel>(
                Request.Method.POST,
                Router.url,
                DefaultModel::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    if (response.error == null) {
                        // The registration keeps its new id, so a next save of it is an update.
                        // On success the progress dialog stays open; the caller must hide it. On
                        // error it is hidden here.
                        hourRegistration._id = response.data._id
                        completionHandler()
                    } else {
                        // Only the error path hides the dialog. On success, hiding it is left to
                        // whatever completionHandler does.
                        DialogHelper.hideProgressDialog()
                        showSnackbar(response.error!!, INFO)
                    }
                }
        ))
    }

    /**
     * The target id travels in its own id field, separate from the JSON body in content.
     */
    fun updateHourRegistration(hourRegistrationId: String, hourRegistration: HourRegistration, completionHandler: () -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "HourRegistration"
        params["action"] = "update"
        params["id"] = hourRegistrationId

        params["content"] = Gson().toJson(hourRegistration)

        volleyHelper.addToRequestQueue(GsonRequest<DefaultModel>(
                Request.Method.POST,
                Router.url,
                DefaultModel::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    if (response.error == null) {
                        // Unlike addHourRegistration, nothing on the local object changes on
                        // success. The dialog stays open for the caller to hide.
                        completionHandler()
                    } else {
                        DialogHelper.hideProgressDialog()
                        showSnackbar(response.error!!, INFO)
                    }
                }
        ))
    }

    fun getAllInboxItems(completionHandler: () -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "Inbox"
        params["action"] = "getAllForEmployee"

        // Inbox items are fetched per employee, so this call also needs a saved profile.
        params["id"] = SharedPreferenceHelper.getEmployee()!!._id

        volleyHelper.addToRequestQueue(GsonRequest<DefaultModel>(
                Request.Method.POST,
                Router.url,
                DefaultModel::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    if (response.error == null) {
                        // DataStorage.inboxItems is replaced before the lambda runs. On error the
                        // lambda is skipped and the old list stays.
                        DataStorage.inboxItems = response.data.getItems(Array<Inbox>::class.java).toList()
                        completionHandler()
                    } else {
                        showSnackbar(response.error!!, INFO)
                    }
                }
        ))
    }

    fun getInboxItem(message_id: String, completionHandler: (Inbox) -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "Inbox"
        params["action"] = "getForApp"
        params["id"] = message_id

        // Goes through ApiHelper.doCustomCall instead of queuing a GsonRequest here. The lambda
        // receives whatever that helper produces, and checks its type.
        ApiHelper.doCustomCall(params, Inbox::class.java, {
            // Anything other than an Inbox shows the generic error.
            if (it is Inbox) {
                // An Inbox whose data is null ends here with no callback and no message.
                if (it.data != null) {
                    completionHandler(it.data)
                }
            } else {
                showSnackbar("Er is iets fout gegaan", INFO)
            }
        })
    }

    fun readInboxItem(inbox_id: String) {

        val params = HashMap<String, String>()

        params["module"] = "Inbox"
        params["action"] = "markAsRead"
        params["id"] = inbox_id
        // The receiver field carries the logged-in employee id alongside the message id.
        params["receiver"] = SharedPreferenceHelper.getEmployee()!!._id

        volleyHelper.addToRequestQueue(GsonRequest<DefaultModel>(
                Request.Method.POST,
                Router.url,
                DefaultModel::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    if (response.error == null) {
                        // After marking, the inbox is reloaded with an empty lambda, only to
                        // refresh DataStorage.inboxItems. readInboxItem itself takes no callback.
                        getAllInboxItems {

                        }
                    }
                }
        ))
    }

    /**
     * WorkOrder functies
     * */

    fun getAllWorkOrders(completionHandler: () -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "WorkOrder"
        // Fetches every work order without an employee filter, unlike getAllWorkOrdersForEmployee.
        params["action"] = "getAll"

        volleyHelper.addToRequestQueue(GsonRequest<DefaultModel>(
                Request.Method.POST,
                Router.url,
                DefaultModel::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    if (response.error == null) {
                        // Cached as a read-only list before completionHandler runs. On error the
                        // previous list remains.
                        DataStorage.allWorkOrders = response.data.getItems(Array<WorkOrder>::class.java).toList()
                        completionHandler()
                    } else {
                        showSnackbar(response.error!!, INFO)
                    }
                }
        ))
    }

    fun uploadFile(file: ByteArray, module: String, completionHandler: (DefaultModel) -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = module
        params["action"] = "uploadFiles"

        // A MultipartRequest receives the raw NetworkResponse, so the body is parsed by hand below
        // rather than by GsonRequest.
        val multipartRequest = object : MultipartRequest(Request.Method.POST, Router.uploadUrl, Response.Listener<NetworkResponse> {

            var resultObject: DefaultModel? = null
            // Any exception thrown while parsing is caught. resultObject then stays null, and the
            // else branch shows the upload error.
            try {
                val gson = Gson()
                // The body bytes are decoded as UTF-8 before Gson reads them.
                resultObject = gson.fromJson(String(it.data, Charsets.UTF_8), DefaultModel::class.java)
            } catch (ex: Exception) {

            }

            // completionHandler gets the parsed DefaultModel whether or not its error field is
            // set, so the caller has to check it.
            if (resultObject != null) {
                completionHandler(resultObject)
            } else {
                showSnackbar("Er is iets misgegaan bij het uploaden van dit bestand.", ERROR)
            }
        }) {

            // Text fields go through getParams, while the image goes through getByteData. params
            // is the local map captured from uploadFile.
            override fun getParams(): MutableMap<String, String> {
                return params
            }

            // Built on each call, so the session token is read from preferences when Volley asks
            // for the headers.
            override fun getHeaders(): MutableMap<String, String> {
                return hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                )
            }

            // Every upload is sent as a part named file, with the fixed name autograph.png and
            // type image/png, whatever bytes were passed.
            override fun getByteData(): MutableMap<String, DataPart> {
                return hashMapOf(
                        "file" to DataPart("autograph.png", file, "image/png")
                )
            }
        }

        // 100000 ms gives a 100 s timeout, and 0 retries means a timed-out upload is not resent.
        // The backoff multiplier 1f only matters when retries happen.
        multipartRequest.retryPolicy = DefaultRetryPolicy(100000, 0, 1f)

        volleyHelper.addToRequestQueue(multipartRequest)
    }

    fun markAsCompleted(workorder_id: String, completionHandler: () -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "WorkOrder"
        params["action"] = "markAsClosed"

        params["workorder"] = workorder_id
        // Both the work order and the closing employee are sent. Without a saved profile,
        // getEmployee()!! throws first.
        params["employee"] = SharedPreferenceHelper.getEmployee()!!._id

        volleyHelper.addToRequestQueue(GsonRequest<DefaultModel>(
                Request.Method.POST,
                Router.url,
                DefaultModel::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    if (response.error == null) {
                        // All work orders are reloaded before completionHandler runs, so it sees
                        // the updated DataStorage.allWorkOrders. If the reload reports an error,
                        // the handler is not called.
                        getAllWorkOrders { completionHandler() }
                    } else {
                        showSnackbar(response.error!!, INFO)
                    }
                }
        ))
    }

    fun getAllForExtraHoursScreen(completionHandler: () -> Unit) {

        val params = HashMap<String, String>()

        params["module"] = "WorkOrder"
        params["action"] = "getAllForExtraHoursScreen"

        // The list is fetched for the logged-in employee only.
        params["id"] = SharedPreferenceHelper.getEmployee()!!._id

        volleyHelper.addToRequestQueue(GsonRequest<DefaultModel>(
                Request.Method.POST,
                Router.url,
                DefaultModel::class.java,
                params,
                hashMapOf(
                        "X-App-Token" to globalContext.getString(R.string.app_token),
                        "X-App-Session-Token" to SharedPreferenceHelper.getPreferenceString(SharedPreferenceHelper.SESSION, globalContext.getString(R.string.default_session))
                ),
                Response.Listener { response ->
                    if (response.error == null) {
                        // Stored as a MutableList, whereas the other DataStorage lists here are
                        // stored with toList().
                        DataStorage.extraHourWorkOrders = response.data.getItems(Array<WorkOrderForExtraHours>::class.java).toMutableList()
                        completionHandler()
                    } else {
                        // On error the handler is skipped. Through confirmMany, this also means
                        // confirmMany's caller gets no callback.
                        showSnackbar(response.error!!, INFO)
                    }
                }
        ))
    }
}
