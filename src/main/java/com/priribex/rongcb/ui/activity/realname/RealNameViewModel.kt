/*
 * Drives the real-name verification screen: it uploads images through OssService, runs XML
 * requests through launchOnResultXml, and hands each result to the UI through its SingleLiveEvent
 * fields. Submitting works in two steps. realNameMsg sends the certification text, and only if
 * that succeeds does it call realNamePic with the picture URLs. realNameLiveData fires only after
 * both requests succeed, and each success or failure path dismisses the progress dialog itself.
 */
package com.priribex.rongcb.ui.activity.realname

import android.content.Context
import android.widget.ImageView
import com.priribex.baselib.base.entity.SingleLiveEvent
import com.priribex.baselib.base.view.RequestDisplay
import com.priribex.baselib.utils.LogUtils
import com.priribex.baselib.utils.XmlHelper
import com.priribex.rongcb.getImageName
import com.priribex.rongcb.base.CommonViewModel
import com.priribex.rongcb.bean.CertificationBean
import com.priribex.rongcb.bean.RealStatusBean
import com.priribex.rongcb.bean.ScobusBean
import com.priribex.rongcb.bean.UpLoadImageBean
import com.priribex.rongcb.util.OssService

/**
 * 实名认证
 */
class RealNameViewModel : CommonViewModel() {
    val uploadImageData=SingleLiveEvent<UpLoadImageBean>()
    val scobusAllData=SingleLiveEvent<MutableList<ScobusBean>>()
    val realStatusData=SingleLiveEvent<RealStatusBean>()
    /**
     * Carries no value; observers treat each emission as the signal that both verification
     * requests have completed.
     */
    val realNameLiveData=SingleLiveEvent<Void>()
    /**
     * The stored file name is built from imageType by getImageName. The caller supplies the OSS
     * credentials and an optional ImageView, which is handed back on success so the observer knows
     * which view the upload belongs to.
     */
    fun uploadImage(filePath: String, context: Context, accessKeyId: String, accessKeySecret: String,imageView: ImageView?,imageType :String) {
        val fileName=getImageName(imageType)
        val uploadFile = OssService(context, accessKeyId, accessKeySecret, fileName)
        uploadFile.initOSSClient()
        uploadFile.beginUpload(context, fileName, filePath)
        uploadFile.setProgressCallback(object : OssService.ProgressCallback {
            override fun onProgressCallback(progress: Double) {
                // Progress is only logged and never reaches the UI.
                LogUtils.e(progress.toString())
            }

            override fun onSuccessCallBack(path: String, url: String) {
                val upLoadImageBean = UpLoadImageBean()
                upLoadImageBean.imageView=imageView
                upLoadImageBean.filePath=path
                upLoadImageBean.fileUrl=url
                // Dismisses the dialog before publishing, so the observer sees a closed dialog
                // when it handles the uploaded path and URL.
                viewState.dismissDialogProgress.call()
                uploadImageData.value=upLoadImageBean
            }

            override fun onFailCallBack() {
                viewState.dismissDialogProgress.call()
                // The failure callback gets no details, so the user sees only this fixed message.
                viewState.showToast.value="上传失败"
            }
        })
    }

    /**
     * Parses every TRANDETAIL element of the XML reply into a list. If the reply has no result,
     * nothing is emitted. The retry lambda reissues this same request.
     */
    fun findScobusAll(){
        launchOnResultXml({
            mService.findScobusAll(it)
        },{
            it.result?.let { result ->
                scobusAllData.value=(XmlHelper.getInstance().getList(ScobusBean::class.java,result,"TRANDETAIL"))
            }
        }, request = "Mpay_mng/findScobusAll.tranm",
            retry = {
                findScobusAll()
            })
    }

    /**
     * IDNUMBER may be null and is still sent as a map entry. Unlike the submit calls, this request
     * uses the dialog display mode.
     */
    fun queryRegisterStatus(idNumber: String?){
        launchOnResultXml({
            mService.queryOtherProduct(it)
        },{
            it.result?.let { result ->
                realStatusData.value=(XmlHelper.getInstance().getObject(RealStatusBean::class.java,result))
            }
        }, map = linkedMapOf("IDNUMBER" to idNumber), request = "Mpay_mng/queryOtherProduct.tranm",
            requestDisplay = RequestDisplay.DIALOG)
    }
    /**
     * The success lambda keeps the progress dialog open and chains into realNamePic, passing
     * OCRIDNUMBER as the OCR card number. Only the failure lambda shows the message and closes the
     * dialog.
     */
    fun realNameMsg(certification: CertificationBean,IDPICURL: String?,CARDPIC2:String?,BANKCARDFRONT:String){
        launchOnResultXml({
            mService.realNameMsg(it)
        },{
            realNamePic(certification.OCRIDNUMBER,IDPICURL,CARDPIC2,BANKCARDFRONT)
        }, {
            viewState.showToast.value=it;viewState.dismissDialogProgress.call()
        },linkedMapOf("USERNAME" to certification.USERNAME,"IDNUMBER" to certification.IDNUMBER, "MERNAME" to certification.MERNAME,"SCOBUS" to certification.SCOBUS,"MERADDRESS" to certification.MERADDRESS,
            "BIGBANKNAM" to certification.BIGBANKNAM,"BANKACCOUNT" to certification.BANKACCOUNT,"CREDITPHONE" to certification.CREDITPHONE,"ISSUINGAUTHORITY" to certification.ISSUINGAUTHORITY,"TIMELIMIT" to certification.TIMELIMIT,
            "ADDRESS" to certification.ADDRESS,"GENDER" to certification.GENDER,"NATION" to certification.NATION,"BIRTHDATE" to certification.BIRTHDATE,
            "OCRUSERNAME" to certification.OCRUSERNAME,"OCRIDNUMBER" to certification.OCRIDNUMBER,"OCRBANKNAME" to certification.OCRBANKNAME,"OCRBANKNUMBER" to certification.OCRBANKNUMBER,
            "OPENPROVINCE" to certification.OPENPROVINCE,"OPENCITY" to certification.OPENCITY,"NAMEOFSHOP" to certification.NAMEOFSHOP),
            requestDisplay = RequestDisplay.NULL,
            request="Mpay_mng/realNameMsg.tranm")
    }

    /**
     * USERTYPE is always sent as the constant "2". On success it closes the dialog before
     * signalling, and on failure it shows the returned message.
     */
    fun realNamePic(ocrIdCard: String?, idPicUrl: String?, cardPic2: String?,BANKCARDFRONT :String){
        launchOnResultXml({
            mService.realNamePic(it)
        },{
            viewState.dismissDialogProgress.call()
            realNameLiveData.call()
        },{
            viewState.showToast.value=it
            viewState.dismissDialogProgress.call()
        }, linkedMapOf("OCRIDCARD" to ocrIdCard,"CARDPIC2" to cardPic2,
            "IDPICURL" to idPicUrl,"BANKCARDFRONT" to BANKCARDFRONT,
            "USERTYPE" to "2"),
            requestDisplay = RequestDisplay.NULL,
            request="Mpay_mng/realNamePic.tranm")
    }
}
