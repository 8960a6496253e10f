package com.pririto.trans

import com.google.gson.annotations.SerializedName

/**
 * 注销申请状态
 */
class DeleteState {
    /**
     * 注销申请状态
     * 申请中	1
     */
    @SerializedName("delete_state")
    var deleteState = 0
}
