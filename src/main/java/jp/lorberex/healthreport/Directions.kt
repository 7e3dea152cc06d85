/*
 * Builds argument-free NavDirections for the health-report screens, with one factory per
 * navigation-graph action, each wrapping a single R.id action in ActionOnlyNavDirections. Callers
 * pass the result to NavController.navigate. No arguments or nav options are attached here, so any
 * popUpTo behaviour must come from the graph or from the caller. Taken together, the actions lead
 * from the notice screen through login, and optionally a password change, and then the permission
 * screen to input. From input the user can reach history, or go back to notice, permission or
 * login.
 */
package jp.lorberex.healthreport

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

// The navigation graph's actions, as the Safe Args Gradle plugin would generate them.

class NoticeMessageFragmentDirections private constructor() {
    companion object {
        fun actionNoticeMessageFragmentToLoginFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_noticeMessageFragment_to_loginFragment)
    }
}

/**
 * Login branches two ways: straight to permission, or first to the password change, which can
 * itself go on to permission or back to login.
 */
class LoginFragmentDirections private constructor() {
    companion object {
        fun actionLoginFragmentToPermissionFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_loginFragment_to_permissionFragment)
        fun actionLoginFragmentToPasswordChangeFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_loginFragment_to_passwordChangeFragment)
    }
}

class PasswordChangeFragmentDirections private constructor() {
    companion object {
        fun actionPasswordChangeFragmentToLoginFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_passwordChangeFragment_to_loginFragment)
        fun actionPasswordChangeFragmentToPermissionFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_passwordChangeFragment_to_permissionFragment)
    }
}

class PermissionFragmentDirections private constructor() {
    companion object {
        fun actionPermissionFragmentToInputFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_permissionFragment_to_inputFragment)
    }
}

class InputFragmentDirections private constructor() {
    companion object {
        fun actionInputFragmentToHistoryFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_inputFragment_to_historyFragment)
        fun actionInputFragmentToNoticeMessageFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_inputFragment_to_noticeMessageFragment)
        fun actionInputFragmentToPermissionFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_inputFragment_to_permissionFragment)
        fun actionInputFragmentToLoginFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_inputFragment_to_loginFragment)
    }
}
