/*
 * A linear layout that inflates content_block_text into itself using the shared globalContext,
 * then shows a DefaultData's string, parsed as HTML, in its text view.
 */
package nl.alverex.view

import android.text.Html
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat

import nl.alverex.model.DefaultData
import nl.alverex.wemalibrary.globalContext
import nl.alverex.wemalibrary.R

class ContentBlockText : LinearLayoutCompat(globalContext)
{
	init
	{
		inflate( globalContext, R.layout.content_block_text, this )
	}

	fun setData(data: DefaultData)
	{
		val textField = findViewById<TextView>(R.id.content_block_text)
		textField.text = Html.fromHtml(data.string)
	}
}
