package com.tools.app.base

import androidx.fragment.app.FragmentActivity

/** The base of the app's own activities. */
open class BaseActivity : FragmentActivity()
