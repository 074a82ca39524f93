/*
 * Keeps a Toolbar in step with an AppBarLayout in a CoordinatorLayout, pushing it down by as far
 * as the app bar's top has moved up from its first seen position.
 */
package jp.velnolor.sakurachat

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

import com.google.android.material.appbar.AppBarLayout

class BottomBarBehavior : CoordinatorLayout.Behavior<Toolbar> {
    var context: Context

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.context = context
    }

    /**
     * -1 means no baseline yet; the first change callback stores the app bar's top then.
     */
    private var defaultDependencyTop = -1

    override fun layoutDependsOn(parent: CoordinatorLayout, bottomBar: Toolbar, dependency: View): Boolean {
        return dependency is AppBarLayout
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, bottomBar: Toolbar, dependency: View): Boolean {
        if (defaultDependencyTop == -1) {
            defaultDependencyTop = dependency.top
        }
        // Slide the bottom bar out by as much as the app bar has scrolled, capped at the bar's height
        var translation = defaultDependencyTop - dependency.top
        val height = context.resources.getDimensionPixelSize(R.dimen.bottom_bar_min_height)

        // If the app bar's top went from 0 to -200 and the height is 56px, translation is clamped
        // to 56.
        if (translation > height) {
            translation = height
        }
        ViewCompat.animate(bottomBar).translationY(translation.toFloat())
        // True reports to CoordinatorLayout that this view was changed.
        return true
    }
}
