/*
 * Shows one inbox message in full. onCreate decodes the Inbox from a JSON intent extra, asks the
 * Api to mark it read when it is unread, and then calls setupScreen to fill in the date, title and
 * HTML description. When the message has attachments, a button lists them in a choice dialog. The
 * chosen attachment opens in a Custom Tab, with PDF files going through an external viewer.
 */
package nl.melbetor.controller.inbox

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import nl.melbetor.R
import nl.melbetor.api.Api
import nl.melbetor.api.Router
import nl.melbetor.model.Inbox
import nl.alverex.wemalibrary.ApplicationActivity
import nl.alverex.wemalibrary.DialogHelper
import nl.alverex.wemalibrary.fromHtml
import nl.alverex.wemalibrary.getDay
import nl.alverex.wemalibrary.getDayName
import nl.alverex.wemalibrary.getMonth
import nl.alverex.wemalibrary.globalContext

class InboxDetailScreen : ApplicationActivity() {

    /**
     * Assigned once in onCreate before setupScreen runs. Both setupScreen and the attachment click
     * handler read it.
     */
    lateinit var inbox: Inbox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.inbox_detail)

        setupToolbar(findViewById<Toolbar>(R.id.toolbar))
        showBackButton()
        title = ""

        // A deeplink launch carries the message JSON under "message". The in-app list in
        // InboxDetailAdapter sends it under "inbox".
        if (intent.getStringExtra("deeplink") == "deeplink") {
            inbox = Gson().fromJson(intent.getStringExtra("message"), Inbox::class.java)
        } else {
            inbox = Gson().fromJson(intent.getStringExtra("inbox"), Inbox::class.java)
        }
        // Only unread items trigger this call. The result is not awaited, and has_read on the
        // local inbox object stays false here.
        if (!inbox.has_read) Api.readInboxItem(inbox._id)
        setupScreen()
    }

    private fun setupScreen() {
        // The first 10 characters of time_created give the day name, the day and the month, joined
        // with spaces. A time_created shorter than 10 characters throws, and a null day or month
        // name fails on !!.
        findViewById<TextView>(R.id.inbox_date).text =
            inbox.time_created.string.substring(0, 10).getDayName()!!.capitalize() + " " + (
                inbox.time_created.string.substring(
                    0,
                    10
                )
            ).getDay() + " " + inbox.time_created.string.substring(0, 10).getMonth()!!.replace(".", "")
        findViewById<TextView>(R.id.inbox_title).text = inbox.name.string
        findViewById<TextView>(R.id.inbox_descr).text = inbox.description.string.fromHtml()


        if (!inbox.attachments.stringarray.isNullOrEmpty()) {
            findViewById<TextView>(R.id.attachment_btn).visibility = View.VISIBLE
            findViewById<TextView>(R.id.attachment_btn).setOnClickListener {

                // The index i from the dialog picks the attachment path, and Router.getMediaUrl
                // turns that path into the URL to open.
                DialogHelper.showChoiceDialog(inbox.attachments.stringarray.toMutableList(), { _, i ->
                    val builder = CustomTabsIntent.Builder()
                    builder.setToolbarColor(ContextCompat.getColor(globalContext, R.color.colorPrimary))
                    val customTabsIntent = builder.build()
                    // PDF attachments are shown through the Google Docs viewer
                    if (inbox.attachments.stringarray[i].takeLast(3) == "pdf") {
                        // The test compares the last three characters case-sensitively, so
                        // "report.PDF" takes the plain media URL branch below.
                        customTabsIntent.launchUrl(globalContext, Uri.parse("https://docs.google.com/gview?embedded=true&url=" + Router.getMediaUrl(inbox.attachments.stringarray[i])))
                    } else {
                        customTabsIntent.launchUrl(globalContext, Uri.parse(Router.getMediaUrl(inbox.attachments.stringarray[i])))
                    }
                })
            }
        }

    }
}
