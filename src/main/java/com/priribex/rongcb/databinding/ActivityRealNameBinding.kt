/*
 * Binding for the real-name form, built from an already inflated root by looking up each view by
 * its ID and passing them in constructor order.
 */
package com.priribex.rongcb.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.viewbinding.ViewBinding
import com.priribex.baselib.view.TitleView
import com.priribex.rongcb.R

/** View binding of res/layout/activity_real_name.xml. */
class ActivityRealNameBinding private constructor(
    private val rootView: View,
    val titleView: TitleView,
    val nestedScrollView: NestedScrollView,
    val ivFront: ImageView,
    val ivBack: ImageView,
    val etName: EditText,
    val etIdCard: EditText,
    val ivFrontBank: ImageView,
    val etBankName: EditText,
    val etBankNum: EditText,
    val etPhoneNum: EditText,
    val etShopName: EditText,
    val tvNature: TextView,
    val tvArea: TextView,
    val btnNext: Button
) : ViewBinding {

    /**
     * Returns the view passed to bind, which BaseActivity has already set as the content.
     */
    override fun getRoot() = rootView

    companion object {
        @JvmStatic
        fun bind(root: View) = ActivityRealNameBinding(
            root, root.findViewById(R.id.titleView), root.findViewById(R.id.nestedScrollView),
            root.findViewById(R.id.ivFront), root.findViewById(R.id.ivBack), root.findViewById(R.id.etName),
            root.findViewById(R.id.etIdCard), root.findViewById(R.id.ivFrontBank), root.findViewById(R.id.etBankName),
            root.findViewById(R.id.etBankNum), root.findViewById(R.id.etPhoneNum), root.findViewById(R.id.etShopName),
            root.findViewById(R.id.tvNature), root.findViewById(R.id.tvArea), root.findViewById(R.id.btnNext)
        )
    }
}
