/*
 * A base activity that keeps globalContext pointing at whichever instance was last created or
 * resumed, so views built from that context inflate against the current screen. Subclasses
 * register a toolbar before setting titles. They swap fragments into R.id.container, fade a view
 * as content scrolls, and request runtime permissions through Dexter, receiving a single
 * granted-or-not result.
 */
package nl.alverex.wemalibrary

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

open class ApplicationActivity : AppCompatActivity()
{
	var customToolbar : Toolbar? = null

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		globalContext = this
		DialogHelper.createProgressDialog()
	}

	fun setupAlphaEffectOnView( scrollView : NestedScrollView, viewForAlpha : View )
	{
		// Fades the view in as the scroll view is scrolled, fully visible at a third of the scrollable distance
		scrollView.setOnScrollChangeListener( NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
			val offset = scrollView.computeVerticalScrollOffset()
			val height = scrollView.computeVerticalScrollExtent()
			// Example: a range of 1300 and an extent of 400 leave 900 pixels to scroll, so an
			// offset of 300 gives 300 / 900 * 3 = 1.
			viewForAlpha.alpha = (offset.toFloat() / (scrollView.computeVerticalScrollRange() - height) * 3)
		})
	}

	fun setupToolbar( toolbar : Toolbar )
	{
		this.customToolbar = toolbar
		setSupportActionBar(toolbar)
	}

	fun setTitle( title : String )
	{
		// Requires setupToolbar to have run first; until then customToolbar is null and this line
		// throws.
		customToolbar!!.title = title
	}

	fun showBackButton()
	{
		supportActionBar?.setDisplayHomeAsUpEnabled( true )
	}

	fun showNavigationBtn()
	{
		supportActionBar?.setDisplayHomeAsUpEnabled( true )
	}

	fun startFragmentTransaction( fragment : Fragment )
	{
		supportFragmentManager.beginTransaction().replace( R.id.container, fragment).commitNowAllowingStateLoss()
	}

	override fun onResume()
	{
		super.onResume()
		// Reassigned here so that returning from another activity points globalContext back at
		// this one.
		globalContext = this
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean
	{
		if( item.itemId == android.R.id.home )
		{
			finish()
		}
		return false
	}

	fun checkPermissions(permissions: Collection<String>, completionHandler: (Boolean) -> Unit) {
		Dexter.withActivity(this)
			.withPermissions( permissions )
			.withListener(object : MultiplePermissionsListener {
				override fun onPermissionsChecked(report: MultiplePermissionsReport) {
					completionHandler( report.areAllPermissionsGranted() )
				}

				override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>, token: PermissionToken) {
					// Proceeds straight to the system prompt without showing any rationale to the
					// user.
					token.continuePermissionRequest();
				}
			}).check();
	}
}
