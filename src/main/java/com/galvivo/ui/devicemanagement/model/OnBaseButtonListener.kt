package com.galvivo.ui.devicemanagement.model

/** The buttons of a device-management screen. */
interface OnBaseButtonListener {
    fun onActive()
    fun onCancel()
    fun onClose()
}
