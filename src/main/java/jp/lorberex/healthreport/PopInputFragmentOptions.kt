/*
 * Navigation option that pops the back stack up to and including the input fragment, removing it
 * when navigating away.
 */
package jp.lorberex.healthreport

import androidx.navigation.NavOptionsBuilder

object PopInputFragmentOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.popUpTo(R.id.inputFragment) {
            inclusive = true
        }
    }
}
