/*
 * A linear layout that inflates content_block_title into itself at construction, so setData can
 * find its title view and render the data's string as HTML.
 */
package nl.alverex.view

import android.text.Html
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat

import nl.alverex.model.DefaultData
import nl.alverex.wemalibrary.globalContext
import nl.alverex.wemalibrary.R

class ContentBlockTitle : LinearLayoutCompat( globalContext )
{
	init
	{
		inflate( globalContext, R.layout.content_block_title, this )
	}

	fun setData(data: DefaultData)
	{
		val titleField = findViewById<TextView>(R.id.content_block_title)
		titleField.text = Html.fromHtml( data.string )
	}
}
