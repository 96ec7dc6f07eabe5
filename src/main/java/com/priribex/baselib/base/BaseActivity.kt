/*
 * Base screen that inflates getLayoutId(), binds it by reflection and turns the view model's
 * ViewState events into UI. onCreate reads the type arguments of the subclass's superclass
 * declaration. The second class's static bind(View) builds mBinding, and the first is fetched from
 * ViewModelProvider as mViewModel. The four events are observed before init() runs, so init can
 * use both fields and start requests. Progress events show or dismiss one reused dialog, and a
 * retry event puts a tap-to-retry text in place of getReplaceView().
 */
package com.priribex.baselib.base

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import com.priribex.baselib.utils.toast
import java.lang.reflect.ParameterizedType

/** Binds the layout through DB's static bind, creates VM and shows what its viewState asks. */
abstract class BaseActivity<VM : BaseViewModel, DB : ViewBinding> : AppCompatActivity() {

    lateinit var mViewModel: VM
    lateinit var mBinding: DB
    private var progressDialog: Dialog? = null

    abstract fun getLayoutId(): Int

    abstract fun init()

    /**
     * Override to hide only part of the screen on failure; the returned view's parent must be a
     * ViewGroup.
     */
    open fun getReplaceView(): View = mBinding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(getLayoutId(), null)
        setContentView(root)
        // Needs the concrete subclass to extend this class directly with class arguments, or these
        // casts fail.
        val types = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments
        mBinding = (types[1] as Class<*>).getMethod("bind", View::class.java).invoke(null, root) as DB
        mViewModel = ViewModelProvider(this).get(types[0] as Class<VM>)
        mViewModel.viewState.let {
            it.showDialogProgress.observe(this) { showDialogProgress() }
            it.dismissDialogProgress.observe(this) { dismissDialog() }
            it.showToast.observe(this) { msg -> toast(msg) }
            it.showRetry.observe(this) { retry -> showRetryView(retry) }
        }
        init()
    }

    fun showDialogProgress() {
        val dialog = progressDialog ?: Dialog(this).apply {
            setContentView(ProgressBar(context))
            setCancelable(false)
        }
        progressDialog = dialog
        dialog.show()
    }

    fun dismissDialog() {
        progressDialog?.dismiss()
    }

    private fun showRetryView(retry: () -> Unit) {
        val form = getReplaceView()
        val parent = form.parent as ViewGroup
        val retryView = TextView(this)
        retryView.text = "加载失败，点击重试"
        retryView.gravity = Gravity.CENTER
        retryView.setOnClickListener {
            parent.removeView(retryView)
            form.visibility = View.VISIBLE
            retry()
        }
        form.visibility = View.GONE
        parent.addView(retryView, parent.indexOfChild(form), form.layoutParams)
    }
}
