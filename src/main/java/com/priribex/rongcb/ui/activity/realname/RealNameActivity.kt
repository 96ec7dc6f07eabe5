/*
 * Runs the real-name verification form. Each of the three photos (ID card front, ID card back,
 * bank card) is taken in CameraActivity, read with the Baidu OCR SDK, and then uploaded through
 * the view model. The upload observer writes the returned fileUrl into the photo's ImageView tag,
 * and those tags mark which uploads are done. Submitting takes two passes: nextStep() validates
 * the form and queries registration status by ID number, and the status observer then calls
 * nextStep(true), which builds a CertificationBean and submits it with the three tags. A
 * successful submit opens BindDeviceActivity, and a "real_name_status" bus event closes the page.
 */
package com.priribex.rongcb.ui.activity.realname

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.OnResultListener
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.BankCardParams
import com.baidu.ocr.sdk.model.BankCardResult
import com.baidu.ocr.sdk.model.IDCardParams
import com.baidu.ocr.sdk.model.IDCardResult
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.permissionx.guolindev.PermissionX
import com.priribex.baselib.base.BaseActivity
import com.priribex.baselib.utils.DialogUtil
import com.priribex.baselib.utils.LogUtils
import com.priribex.baselib.utils.SharedPrefsUtil
import com.priribex.baselib.utils.clickDelay
import com.priribex.baselib.utils.hasNull
import com.priribex.baselib.utils.toast
import com.priribex.baselib.view.xpopupext.listener.CityPickerListener
import com.priribex.baselib.view.xpopupext.popup.CityPickerPopup
import com.priribex.baselib.view.xpopupext.popup.CommonPickerPopup
import com.priribex.rongcb.R
import com.priribex.rongcb.bean.CertificationBean
import com.priribex.rongcb.bean.ScobusBean
import com.priribex.rongcb.databinding.ActivityRealNameBinding
import com.priribex.rongcb.ui.activity.CameraActivity
import com.priribex.rongcb.ui.activity.realname.device.BindDeviceActivity
import java.io.File
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class RealNameActivity : BaseActivity<RealNameViewModel, ActivityRealNameBinding>() {

    companion object {
        /**
         * Each capture goes to a fixed file name under filesDir, so a new photo of the same kind
         * overwrites the previous one. parserLastActivityData rebuilds the same path from the same
         * constant.
         */
        private const val ID_CARD_FRONT_NAME = "front_pic.jpg"              // 身份证正面照
        private const val ID_CARD_BACK_NAME = "back_pic.jpg"               // 身份证背面照
        private const val BANK_FRONT_NAME = "bank_pic.jpg"                // 银行卡照
    }

    override fun getLayoutId(): Int = R.layout.activity_real_name

    override fun getReplaceView(): View = mBinding.nestedScrollView

    /**
     * Assigned only after showIDCardFrontResult finds all six fields non-empty. Until then it is
     * null, and nextStep sends null for the front-side OCR fields.
     */
    private var frontIDCardResult: IDCardResult? = null                // 身份证正面照 解析结果
    private var backIDCardResult: IDCardResult? = null                 // 身份证背面照 解析结果
    /**
     * Assigned as soon as a non-null result arrives, before its number and bank name are checked.
     */
    private var bankResult: BankCardResult? = null                     // 银行卡照 解析结果

    /**
     * Filled from findScobusAll. Because addAll appends, a second emission would add the entries
     * again, and the picker would list them twice.
     */
    private val scobusList = mutableListOf<ScobusBean>()               // 经营范围
    /**
     * Both province and city stay empty until the area picker confirms a choice. They are sent as
     * OPENPROVINCE and OPENCITY.
     */
    private var openProvince: String = ""                              // 经营地区 省
    private var openCity: String = ""                                  // 经营地区 市
    /**
     * Registered as a field initializer so the registration exists before the activity starts.
     * Every CameraActivity result goes to parserLastActivityData.
     */
    private val resultLauncher = this.registerForActivityResult(       // 启动Activity 结果监听
        ActivityResultContracts.StartActivityForResult()
    ) {
        parserLastActivityData(it)
    }

    override fun init() {

        // 实名状态变更后关闭页面
        LiveEventBus.get("real_name_status", String::class.java)
            .observe(this) {
                finish()
            }

        // 观察图片上传结果
        mViewModel.uploadImageData.observe(this) {
            // The disk cache is off, the memory cache is skipped and the signature is a timestamp.
            // This way a recapture saved under the same file name shows the new image rather than
            // a cached one.
            Glide.with(this)
                .load(File(it.filePath))
                // 圆角设置
                .transform(RoundedCornersTransformation(15, 0, RoundedCornersTransformation.CornerType.ALL))
                .diskCacheStrategy(DiskCacheStrategy.NONE)      // 不缓存硬盘数据
                .signature(ObjectKey(System.currentTimeMillis())) // 缓存签名
                .skipMemoryCache(true)
                .into(it.imageView!!)                            // 显示图片
            // This tag is the upload marker that nextStep checks, and it is passed as tagFront,
            // tagBack or tagBank on submit.
            it.imageView?.tag = it.fileUrl
        }

        // 查询所有经营范围结果
        mViewModel.scobusAllData.observe(this) {
            scobusList.addAll(it)
        }

        // 验证商户信息结果
        mViewModel.realStatusData.observe(this) {
            // When ISBINDPRODUCT is "1", the user only confirms a notice, and the submit
            // continues. Both branches end in nextStep(true).
            if (it.ISBINDPRODUCT == "1") {
                // 提示已注册其他产品，确认后继续实名认证
                DialogUtil.showCommonDialog(this@RealNameActivity,
                    "该身份证已注册示例其他产品", false, true) {
                    nextStep(true)
                }
            } else {
                // 进行实名认证
                nextStep(true)
            }
        }

        // 实名认证结果
        mViewModel.realNameLiveData.observe(this) {
            // 跳转绑定设备
            startActivity(Intent(this@RealNameActivity, BindDeviceActivity::class.java))
        }

        mViewModel.findScobusAll() // 查询所有经营范围

        mBinding.titleView.init(this, "实名认证")
        // The button passes isNext false, so a press only validates and queries status. The actual
        // submit happens from the realStatusData observer.
        mBinding.btnNext.clickDelay { nextStep() }

        mBinding.tvNature.clickDelay { selectNatureBusiness() }
        mBinding.tvArea.clickDelay { selectBusinessArea() }

        mBinding.ivFront.clickDelay {         // 身份证正面照
            selectUploadCertificate(mBinding.ivFront, ID_CARD_FRONT_NAME, "IDCardFront", "身份证正面")
        }
        mBinding.ivBack.clickDelay {          // 身份证反面照
            selectUploadCertificate(mBinding.ivBack, ID_CARD_BACK_NAME, "IDCardBack", "身份证反面")
        }
        mBinding.ivFrontBank.clickDelay {     // 银行卡正面照
            selectUploadCertificate(mBinding.ivFrontBank, BANK_FRONT_NAME, "bankCard", "银行卡识别")
        }
    }

    /**
     * 经营性质选择
     */
    private fun selectNatureBusiness() {
        // Names are added in scobusList order, so the picker position indexes scobusList directly.
        val natureList = mutableListOf<String>()
        for (item in scobusList) {
            natureList.add(item.SCOBUS)
        }
        val commonPickerPopup = CommonPickerPopup(this)
        commonPickerPopup.setPickerData(natureList)
        commonPickerPopup.setCommonPickerListener { position, item ->
            for (i in 0 until scobusList.size) {
                // Only the entry at the chosen position is marked selected, and all others are
                // cleared.
                scobusList[i].select = (i == position)
            }
            mBinding.tvNature.text = item
        }
        XPopup.Builder(this)
            .asCustom(commonPickerPopup)
            .show()
    }

    /**
     * 经营地区选择
     */
    private fun selectBusinessArea() {
        val cityPickerPopup = CityPickerPopup(this)
        cityPickerPopup.setAreaGone(true)
        cityPickerPopup.setCityPickerListener(object : CityPickerListener {
            override fun onCityConfirm(
                province: String,
                city: String,
                area: String,
                v: View
            ) {
                openProvince = province
                openCity = city
                // nextStep validates this text against the "请选择" placeholder and sends it as
                // MERADDRESS, for example "广东省 深圳市".
                mBinding.tvArea.text = "$province $city"
            }

            override fun onCityChange(province: String, city: String, area: String) {}
        })
        XPopup.Builder(this)
            .asCustom(cityPickerPopup)
            .show()
    }

    /**
     * Requests camera and storage permissions. If any are denied, nothing happens. If all are
     * granted, it clears the ImageView tag so an earlier upload cannot pass validation while this
     * capture is pending. It then launches CameraActivity, with the output path under filesDir and
     * the contentType that parserLastActivityData expects back in the result.
     */
    private fun selectUploadCertificate(imageView: ImageView, fileName: String, type: String, title: String) {
        PermissionX.init(this)
            .permissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .request { allGranted, grantedList, deniedList ->
                if (allGranted) {
                    imageView.tag = ""
                    // 拍照识别的文件保存位置
                    val file = File(filesDir, fileName)

                    val intent = Intent(this, CameraActivity::class.java)
                    intent.putExtra("outputFilePath", file.absolutePath)
                    intent.putExtra("nativeEnable", true)
                    intent.putExtra("nativeEnableManual", true)
                    intent.putExtra("contentType", type)
                    intent.putExtra("title", title)
                    resultLauncher.launch(intent)
                }
            }
    }

    /**
     * 进行认证下一步
     */
    fun nextStep(isNext: Boolean = false) {
        // A missing tag casts to null and becomes "", which hasNull rejects.
        val tagFront = mBinding.ivFront.tag as String? ?: ""
        val tagBack = mBinding.ivBack.tag as String? ?: ""
        val tagBank = mBinding.ivFrontBank.tag as String? ?: ""
        val userName = mBinding.etName.text?.toString()
        val idNumber = mBinding.etIdCard.text?.toString()
        val bankName = mBinding.etBankName.text?.toString()
        // Strips all whitespace, so "6222 0000 1111" becomes "622200001111".
        val bankNumber = mBinding.etBankNum.text?.toString()?.filter { it.isWhitespace().not() }
        val phoneNumber = mBinding.etPhoneNum.text?.toString()
        val shopName = mBinding.etShopName.text?.toString()
        val mNatureBusiness = mBinding.tvNature.text.toString()
        val mBusinessArea = mBinding.tvArea.text.toString()

        // The checks run in form order and stop at the first failure, so only one toast is shown
        // per press.
        if (tagFront.hasNull()) {
            toast("请上传身份证正面照")
            return
        }
        if (tagBack.hasNull()) {
            toast("请上传身份证反面照")
            return
        }
        if (userName.hasNull()) {
            toast("请填写姓名")
            return
        }
        if (idNumber.hasNull()) {
            toast("请填写身份证号码")
            return
        }
        if (tagBank.hasNull()) {
            toast("请上传银行卡照片")
            return
        }
        if (bankName.hasNull()) {
            toast("请输入开户行")
            return
        }
        if (bankNumber.hasNull()) {
            toast("请输入银行卡号")
            return
        }
        if (phoneNumber.hasNull()) {
            toast("请输入银行预留手机号")
            return
        }
        if (shopName.hasNull()) {
            toast("请输入店铺名称")
            return
        }
        // "请选择" is the placeholder text, and it counts as no selection.
        if (mNatureBusiness.hasNull() || mNatureBusiness == "请选择") {
            toast("请选择经营范围")
            return
        }
        if (mBusinessArea.hasNull() || mBusinessArea == "请选择") {
            toast("请选择经营地区")
            return
        }

        val mCertification = CertificationBean()
        mCertification.USERNAME = userName
        mCertification.IDNUMBER = idNumber
        // MERNAME takes the login mobile stored in shared preferences, not a form field.
        mCertification.MERNAME = SharedPrefsUtil.getInstance().getStringValue("sp_loginMobile")
        mCertification.SCOBUS = mNatureBusiness
        mCertification.MERADDRESS = mBusinessArea
        mCertification.BIGBANKNAM = bankName
        mCertification.BANKACCOUNT = bankNumber
        mCertification.CREDITPHONE = phoneNumber
        mCertification.ISSUINGAUTHORITY = backIDCardResult?.issueAuthority?.toString()
        // Joins the two dates with a hyphen. With no back-side result, each template part prints
        // null, giving "null-null".
        mCertification.TIMELIMIT = "${backIDCardResult?.signDate?.toString()}-${backIDCardResult?.expiryDate?.toString()}"
        mCertification.ADDRESS = frontIDCardResult?.address?.toString()
        mCertification.GENDER = frontIDCardResult?.gender?.toString()
        mCertification.NATION = frontIDCardResult?.ethnic?.toString()
        mCertification.BIRTHDATE = frontIDCardResult?.birthday?.toString()
        mCertification.OCRUSERNAME = frontIDCardResult?.name?.toString()
        mCertification.OCRIDNUMBER = frontIDCardResult?.idNumber?.toString()
        mCertification.OCRBANKNAME = bankResult?.bankName?.toString()
        // Keeps the OCR bank number separate from the user-editable BANKACCOUNT, with whitespace
        // removed the same way.
        mCertification.OCRBANKNUMBER = bankResult?.bankCardNumber?.toString()?.filter { it.isWhitespace().not() }
        mCertification.OPENPROVINCE = openProvince
        mCertification.OPENCITY = openCity
        mCertification.NAMEOFSHOP = shopName

        // With isNext true, the form is submitted under a progress dialog. With false, only the
        // status query runs, and its observer re-enters nextStep(true), which reads and validates
        // the form again.
        if (isNext) {
            showDialogProgress()
            mViewModel.realNameMsg(mCertification, tagFront, tagBack, tagBank)
        } else {
            mViewModel.queryRegisterStatus(idNumber)
        }
    }

    /**
     * 身份证照 识别
     */
    private fun recIDCard(idCardSide: String, filePath: String) {
        // idCardSide is "front" or "back", as passed by parserLastActivityData, and it also
        // selects the branch in onResult.
        val param = IDCardParams()
        param.setImageFile(File(filePath))
        // 设置身份证正反面
        param.setIdCardSide(idCardSide)
        // 设置方向检测
        param.setDetectDirection(true)
        // 设置图像压缩质量
        param.setImageQuality(20)
        // Every failure path below dismisses this dialog. On success it stays open after
        // uploadImage is called.
        showDialogProgress()
        OCR.getInstance(this).recognizeIDCard(param, object : OnResultListener<IDCardResult> {
            override fun onResult(result: IDCardResult?) {
                if (result == null) {
                    this@RealNameActivity.dismissDialog()
                    toast("返回为空，请重新识别")
                    return
                }
                try {
                    var tagName = ""                         // 上传文件名
                    var mImageView: ImageView? = null        // 显示图片控件
                    when (idCardSide) {
                        "front" -> {
                            // The show functions dismiss the dialog and toast on failure
                            // themselves, so the caller only returns. The image is then not
                            // uploaded, and its tag stays empty.
                            if (!showIDCardFrontResult(result)) return
                            tagName = "RealNameAuth_IDCardFront"
                            mImageView = mBinding.ivFront
                        }
                        "back" -> {
                            if (!showIDCardBackResult(result)) return
                            tagName = "RealNameAuth_IDCardBack"
                            mImageView = mBinding.ivBack
                        }
                    }

                    val OSS_AKID = SharedPrefsUtil.getInstance().getStringValue("sp_oss_akid")
                    val OSS_AKPASSWD = SharedPrefsUtil.getInstance().getStringValue("sp_oss_akpasswd")
                    // Upload is aborted only when both OSS values are empty; if one is present, it
                    // continues.
                    if (OSS_AKID.hasNull() && OSS_AKPASSWD.hasNull()) {
                        dismissDialog()
                        toast("oss信息为空，请退出APP重新登录")
                        return
                    }
                    // 上传到OSS
                    mViewModel.uploadImage(filePath, this@RealNameActivity, OSS_AKID,
                        OSS_AKPASSWD, mImageView, tagName)
                } catch (e: Exception) {
                    // Any exception while handling the result becomes a generic retry toast and
                    // closes the dialog.
                    toast(" 识别失败，请重试")
                    this@RealNameActivity.dismissDialog()
                }
            }
            // The error path posts the SDK message and the dismissal through runOnUiThread. An
            // error with no message closes the dialog silently.
            override fun onError(e: OCRError) {
                this@RealNameActivity.runOnUiThread {
                    e.message?.let { toast(it) }
                    this@RealNameActivity.dismissDialog()
                }
            }
        })
    }

    /**
     * 显示 身份证正面照 解析结果
     */
    private fun showIDCardFrontResult(result: IDCardResult): Boolean {
        // Reads the words text of each front-side field. A missing field gives null, which hasNull
        // rejects.
        val userName = result.name?.words
        val idCard = result.idNumber?.words
        val address = result.address?.words
        val sex = result.gender?.words
        val birthday = result.birthday?.words
        val nationality = result.ethnic?.words

        if (userName.hasNull() || idCard.hasNull() || address.hasNull()
            || sex.hasNull() || birthday.hasNull() || nationality.hasNull()
        ) {
            dismissDialog()
            toast("识别照片比较模糊，请重新识别")
            return false
        }
        // Only the ID number and name go into editable fields. The full result is kept for the OCR
        // copies that nextStep sends alongside the typed values.
        mBinding.etIdCard.setText(idCard)
        mBinding.etName.setText(userName)
        frontIDCardResult = result
        return true
    }

    /**
     * 显示 身份证背面照 解析结果
     */
    private fun showIDCardBackResult(result: IDCardResult): Boolean {
        // All three back-side fields must be present. Otherwise backIDCardResult keeps its
        // previous value.
        val issuingAuthority = result.issueAuthority?.words
        val signDate = result.signDate?.words
        val expiryDate = result.expiryDate?.words
        if (issuingAuthority.hasNull() || signDate.hasNull() || expiryDate.hasNull()) {
            toast("识别照片比较模糊，请重新识别")
            dismissDialog()
            return false
        }
        backIDCardResult = result
        return true
    }

    /**
     * 银行卡照 识别
     */
    private fun recBankCard() {
        val param = BankCardParams()
        // Always reads the fixed bank file under filesDir, the same path selectUploadCertificate
        // gave CameraActivity.
        val filePath = File(this.filesDir, BANK_FRONT_NAME).absolutePath
        param.setImageFile(File(filePath))
        showDialogProgress()
        OCR.getInstance(this@RealNameActivity).recognizeBankCard(param, object : OnResultListener<BankCardResult> {
                override fun onResult(result: BankCardResult?) {
                    // A null result is ignored without dismissing the progress dialog.
                    if (result != null) {
                        bankResult = result
                        val bankAccount = result.bankCardNumber
                        val bankName = result.bankName

                        // Both the card number and the bank name must be recognised, or the user
                        // is asked to retake the photo.
                        if (bankAccount.hasNull() || bankName.hasNull()) {
                            dismissDialog()
                            toast("识别照片比较模糊，请重新识别")
                            return
                        }

                        val OSS_AKID = SharedPrefsUtil.getInstance().getStringValue("sp_oss_akid")
                        val OSS_AKPASSWD = SharedPrefsUtil.getInstance().getStringValue("sp_oss_akpasswd")
                        if (OSS_AKID.hasNull() && OSS_AKPASSWD.hasNull()) {
                            dismissDialog()
                            toast("oss信息为空，请退出APP重新登录")
                            return
                        }
                        // The form fields are filled only after the OSS check passes, just before
                        // the upload starts.
                        mBinding.etBankNum.setText(bankAccount)
                        mBinding.etBankName.setText(bankName)
                        // 上传到OSS
                        mViewModel.uploadImage(filePath, this@RealNameActivity, OSS_AKID,
                            OSS_AKPASSWD, mBinding.ivFrontBank,
                            "RealNameAuth_BankCardFront")
                    }
                }

                override fun onError(error: OCRError) {
                    this@RealNameActivity.runOnUiThread {
                        dismissDialog()
                        error.message?.let { toast(it) }
                    }
                }
            })
    }

    /**
     * Dispatches on the contentType returned by CameraActivity. An empty or unknown type is
     * ignored. A non-OK result is only logged, which leaves that photo's tag empty until the next
     * successful capture.
     */
    private fun parserLastActivityData(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            val type = data?.getStringExtra("contentType")
            if (!TextUtils.isEmpty(type)) {
                when {
                    "IDCardFront" == type -> {
                        val filePath = File(filesDir, ID_CARD_FRONT_NAME).absolutePath
                        recIDCard("front", filePath)
                    }
                    "IDCardBack" == type -> {
                        val filePath = File(filesDir, ID_CARD_BACK_NAME).absolutePath
                        recIDCard("back", filePath)
                    }
                    "bankCard" == type -> {
                        recBankCard()
                    }
                }
            }
        } else {
            LogUtils.e("返回数据失败")
        }
    }

}
