/*
 * Each factory wraps one navigation-graph action id in an ActionOnlyNavDirections, with no
 * arguments, for a caller to pass to NavController.navigate. The graph's actions connect the
 * splash, notice, login and attendance screens. Each class has a private constructor and exposes
 * its factories through a companion object, so it is only used statically. The ids resolve against
 * R in this package, so an action removed from the graph stops this file from compiling.
 */
package com.lorberex.healthchecker

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

// The navigation graph's actions, as the Safe Args Gradle plugin would generate them.

class SplashWindowFragmentDirections private constructor() {
    companion object {
        fun actionSplashWindowFragmentToNoticeMessageFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_splashWindowFragment_to_noticeMessageFragment)
        fun actionSplashWindowFragmentToLoginFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_splashWindowFragment_to_loginFragment)
    }
}

class KintaiLoginFragmentDirections private constructor() {
    companion object {
        fun actionKintaiLoginFragmentToKintaiSelectFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_kintaiLoginFragment_to_kintaiSelectFragment)
    }
}

/**
 * Select can go back to login or forward to input, while input's only action leads back to login,
 * not to select.
 */
class KintaiSelectFragmentDirections private constructor() {
    companion object {
        fun actionKintaiSelectFragmentToKintaiLoginFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_kintaiSelectFragment_to_kintaiLoginFragment)
        fun actionKintaiSelectFragmentToKintaiInputFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_kintaiSelectFragment_to_kintaiInputFragment)
    }
}

class KintaiInputFragmentDirections private constructor() {
    companion object {
        fun actionKintaiInputFragmentToKintaiLoginFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_kintaiInputFragment_to_kintaiLoginFragment)
    }
}
