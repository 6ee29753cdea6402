package nl.alverex.wemalibrary

import android.os.Bundle

import androidx.fragment.app.Fragment

/**
 * Subclasses must call super in onCreate and onResume, or fragmentContext keeps pointing at an
 * earlier fragment.
 */
open class ApplicationFragment : Fragment()
{
	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		// Each created fragment becomes the one that adapters and views start activities from.
		fragmentContext = this
	}

	override fun onResume()
	{
		super.onResume()
		// Resetting on resume makes the shared fragment point back at the visible one after
		// another one replaced it.
		fragmentContext = this
	}
}
