/*
 * Holds an integer image value and text; equality compares both fields.
 */
package com.dorrono.ecsdk.ui.model

data class ECThreadListItemViewModel(val image: Int, val text: String)
