package nl.alverex.view

import android.widget.ImageView

import androidx.appcompat.widget.LinearLayoutCompat

import nl.alverex.model.DefaultData
import nl.alverex.wemalibrary.globalContext
import nl.alverex.wemalibrary.loadImage
import nl.alverex.wemalibrary.R

/**
 * Built on globalContext, so an activity must have set it before any block is made.
 */
class ContentBlockImage : LinearLayoutCompat( globalContext )
{
	init
	{
		inflate( globalContext, R.layout.content_block_image, this )
		// Full width, so the image has a size for Glide to load into.
		layoutParams = LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT )
	}

	fun setData(data: DefaultData)
	{
		// Looked up on each call, so setData can bind a recycled view again.
		val imageField = findViewById<ImageView>(R.id.content_block_image)
		// A media block holds the address of its image in its string, which Glide loads.
		imageField.loadImage( data.string )
	}
}
