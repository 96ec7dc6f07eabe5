/*
 * Robolectric tests of the real-name flow, run against a BackendStub that listens on the port of
 * base_url, plus unit checks of XmlHelper. Before each test the login step writes the mobile
 * number and OSS credentials into the rongcb preferences and grants camera and storage
 * permissions; after each test the current stub is stopped. Helpers start RealNameActivity from
 * the launcher intent, tap past clickDelay's 500 ms window, and act as the camera app so a photo
 * slot goes through CameraActivity and back. Most checks use waitUntil, because answers and
 * uploads finish on other threads and reach the UI through the main looper.
 */
package com.priribex.rongcb

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.content.FileProvider
import com.jeremyliao.liveeventbus.LiveEventBus
import com.priribex.baselib.utils.SharedPrefsUtil
import com.priribex.baselib.utils.XmlHelper
import com.priribex.rongcb.bean.RealStatusBean
import com.priribex.rongcb.bean.ScobusBean
import com.priribex.rongcb.stub.BackendStub
import com.priribex.rongcb.ui.activity.CameraActivity
import com.priribex.rongcb.ui.activity.realname.RealNameActivity
import com.priribex.rongcb.ui.activity.realname.RealNameViewModel
import com.priribex.rongcb.ui.activity.realname.device.BindDeviceActivity
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

private const val FRONT = "name=张三\nidNumber=110101199001011234\naddress=北京市东城区\ngender=男\nbirthday=19900101\nethnic=汉"

/** Waits, running the main looper, until the condition holds. */
private fun waitUntil(condition: () -> Boolean) {
    // Gives up after 15 seconds. Each round runs queued main-thread work, where posted LiveData
    // updates and OSS callbacks land, then sleeps 20 ms so other threads can progress.
    val end = System.currentTimeMillis() + 15000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class RealNameTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Taken from base_url, so the stub listens where ApiService posts.
     */
    private val port = URL(app.getString(R.string.base_url)).port
    /**
     * Nullable and reassignable so a test can stop it and start a new one; stopServer stops
     * whichever is current.
     */
    private var server: BackendStub? = BackendStub(port)

    @Before
    fun login() {
        // What the login writes.
        app.getSharedPreferences(SharedPrefsUtil.NAME, 0).edit().putString("sp_loginMobile", "13800000000")
            .putString("sp_oss_akid", "id").putString("sp_oss_akpasswd", "secret").commit()
        // Granted up front so no permission request interrupts the flows.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // FileProvider keeps the files folder of the first test's app; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>)
            .clear()
    }

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun launch(): RealNameActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(RealNameActivity::class.java, intent).setup().get()
    }

    /** Taps the view once the click delay of an earlier tap has passed. */
    private fun tap(view: View) {
        // Advancing the shadow clock by one second clears clickDelay's 500 ms window, since
        // SystemClock.elapsedRealtime follows that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps a photo slot and plays the camera app: writes words as the photo (null: none) and answers OK. */
    private fun capture(activity: RealNameActivity, slot: View, words: String?) {
        tap(slot)
        // The slot is expected to start CameraActivity for a result.
        val open = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, open.intent.component!!.className)
        val camera = Robolectric.buildActivity(CameraActivity::class.java, open.intent).setup().get()
        // CameraActivity's TakePicture launch shows up as an ACTION_IMAGE_CAPTURE intent.
        val shot = shadowOf(camera).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        val photo = File(open.intent.getStringExtra("outputFilePath")!!)
        // Deleting the file makes the photo unreadable, which photoErrorPaths relies on.
        if (words == null) photo.delete() else photo.writeText(words)
        // RESULT_OK makes TakePicture report true, so CameraActivity answers RESULT_OK and
        // finishes.
        shadowOf(camera).receiveResult(shot, Activity.RESULT_OK, null)
        // The camera screen's answer is handed to the form as the result of the first launch.
        shadowOf(activity).receiveResult(open.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        // Cleared so the next capture or assertOpensBindDevice sees only new starts.
        shadowOf(activity).clearNextStartedActivities()
    }

    private fun assertOpensBindDevice(activity: RealNameActivity) {
        // nextStartedActivity consumes the start, so a later call waits for a new one.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(BindDeviceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * The tests expect a successful upload to leave the object URL in the slot's tag, and a failed
     * one to leave an empty tag.
     */
    private fun uploaded(slot: View) = !(slot.tag as String?).isNullOrEmpty()

    /**
     * The picker popups are expected to be the latest dialog.
     */
    private fun picker(id: Int) = ShadowDialog.getLatestDialog().findViewById<NumberPicker>(id)

    private fun confirmPicker() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirm).performClick()

    @Test
    fun launcherShowsTitleAndAnyRealNameStatusClosesIt() {
        val activity = launch()
        // TitleView adds the back control first, so child 1 is the title.
        assertEquals("实名认证", (activity.mBinding.titleView.getChildAt(1) as TextView).text)
        // Posting any value on real_name_status is expected to finish the form.
        LiveEventBus.get("real_name_status", String::class.java).post("1")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun serverDownShowsRetryAndTapLoadsScopes() {
        // With no stub, the first scope request fails and, as a REPLACE request with a retry,
        // swaps the form for the retry text.
        server!!.stop()
        val activity = launch()
        val form = activity.mBinding.nestedScrollView
        waitUntil { form.visibility == View.GONE }
        val parent = form.parent as ViewGroup
        // The retry text is inserted at the form's old index, which pushes the form one slot
        // later.
        val retry = parent.getChildAt(parent.indexOfChild(form) - 1) as TextView
        assertEquals("加载失败，点击重试", retry.text)
        server = BackendStub(port)
        retry.performClick()
        // The click handler shows the form again before it runs retry.
        assertEquals(View.VISIBLE, form.visibility)
        // The new stub offers three scopes.
        waitUntil { scopes(activity).size == 3 }
    }

    /**
     * Reads the form's private scobusList by reflection.
     */
    private fun scopes(activity: RealNameActivity) = RealNameActivity::class.java.getDeclaredField("scobusList")
        .apply { isAccessible = true }.get(activity) as List<ScobusBean>

    @Test
    fun naturePickerOffersScopesAndFlagsThePickedOne() {
        val activity = launch()
        val b = activity.mBinding
        waitUntil { scopes(activity).isNotEmpty() }
        tap(b.tvNature)
        // The wheel shows the stub's scopes in their order.
        assertArrayEquals(server!!.scopes.toTypedArray(), picker(R.id.picker).displayedValues)
        picker(R.id.picker).value = 1
        confirmPicker()
        assertEquals("零售", b.tvNature.text.toString())
        // Only the picked scope, the second, is flagged.
        assertEquals(listOf(false, true, false), scopes(activity).map { it.select })
    }

    @Test
    fun areaPickerTurnsToHebeiShijiazhuang() {
        val activity = launch()
        tap(activity.mBinding.tvArea)
        // The form hides the area wheel, so only province and city are picked.
        assertEquals(View.GONE, picker(R.id.area).visibility)
        val province = picker(R.id.province)
        // Turn the wheel as a fling would: set the value and tell the listener.
        NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(province, province.displayedValues.indexOf("河北省"), true)
        // Changing the province refilled the cities and turned the city wheel back to its first
        // entry.
        assertEquals("石家庄市", picker(R.id.city).displayedValues[picker(R.id.city).value])
        confirmPicker()
        // The form shows the province and city joined by a space.
        assertEquals("河北省 石家庄市", activity.mBinding.tvArea.text.toString())
    }

    @Test
    fun frontPhotoFillsNameAndIdAndIsUploaded() {
        val activity = launch()
        val b = activity.mBinding
        capture(activity, b.ivFront, FRONT)
        waitUntil { uploaded(b.ivFront) }
        assertEquals("张三", b.etName.text.toString())
        assertEquals("110101199001011234", b.etIdCard.text.toString())
        // The photo is saved as front_pic.jpg in the files folder, and the tag's URL serves the
        // same bytes back.
        val photo = File(activity.filesDir, "front_pic.jpg").readBytes()
        assertArrayEquals(photo, URL(b.ivFront.tag as String).readBytes())
    }

    @Test
    fun photoErrorPaths() {
        val activity = launch()
        val b = activity.mBinding
        // Without the address line, the front is expected to be refused as blurry.
        capture(activity, b.ivFront, FRONT.replace("address=", "x="))
        waitUntil { ShadowToast.getTextOfLatestToast() == "识别照片比较模糊，请重新识别" }
        capture(activity, b.ivBack, null)
        waitUntil { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("图片读取失败") }
        // With the stub stopped the upload fails, and the slot's tag is cleared.
        server!!.stop()
        capture(activity, b.ivFront, FRONT)
        waitUntil { ShadowToast.getTextOfLatestToast() == "上传失败" }
        assertEquals("", b.ivFront.tag)
        // Clearing the preferences removes the OSS credentials written by login.
        app.getSharedPreferences(SharedPrefsUtil.NAME, 0).edit().clear().commit()
        capture(activity, b.ivFrontBank, "bankCardNumber=6222 0000\nbankName=工商银行")
        waitUntil { ShadowToast.getTextOfLatestToast() == "oss信息为空，请退出APP重新登录" }
    }

    @Test
    fun submissionChecksFieldsInOrderThenOpensBindDevice() {
        val activity = launch()
        val b = activity.mBinding
        tap(b.btnNext)
        // An immediate second click falls inside clickDelay's window, so only one toast appears.
        b.btnNext.performClick()
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("请上传身份证正面照", ShadowToast.getTextOfLatestToast())
        capture(activity, b.ivFront, FRONT)
        capture(activity, b.ivBack, "issueAuthority=东城分局\nsignDate=20200101\nexpiryDate=20400101")
        capture(activity, b.ivFrontBank, "bankCardNumber=6222 0000 1111\nbankName=工商银行")
        waitUntil { listOf(b.ivFront, b.ivBack, b.ivFrontBank).all(::uploaded) }
        // The bank number is compared without its spaces.
        assertEquals("622200001111", b.etBankNum.text.toString().filter { !it.isWhitespace() })
        // Each tap names the first missing field in this order. Filling it with a value holding &,
        // < and > moves on to the next field, and that value later round-trips through the escaped
        // request body.
        for ((message, field) in listOf("请输入银行预留手机号" to b.etPhoneNum, "请输入店铺名称" to b.etShopName,
                "请选择经营范围" to b.tvNature, "请选择经营地区" to b.tvArea)) {
            tap(b.btnNext)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            field.text = "零售 & <1>"
        }
        tap(b.btnNext)
        assertOpensBindDevice(activity)
        // The stub keeps each accepted merchant under its ID number, and the three photo fields
        // carry the slots' URLs.
        val merchant = server!!.merchants["110101199001011234"]!!
        assertEquals(listOf(b.ivFront.tag, b.ivBack.tag, b.ivFrontBank.tag),
            listOf(merchant["IDPICURL"], merchant["CARDPIC2"], merchant["BANKCARDFRONT"]))
        assertEquals(listOf("东城分局", "零售 & <1>"), listOf(merchant["ISSUINGAUTHORITY"], merchant["NAMEOFSHOP"]))

        // Submitting the same ID again is expected to raise an AlertDialog whose confirm button
        // still leads to BindDeviceActivity.
        tap(b.btnNext)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertOpensBindDevice(activity)
    }

    @Test
    fun refusalShowsItsMessage() {
        // Used without an activity, so the toast is read from the LiveData value instead of being
        // shown.
        val viewModel = RealNameViewModel()
        viewModel.realNamePic("nobody", "a", "b", "c")
        waitUntil { viewModel.viewState.showToast.value != null }
        // The stub's RSPMSG reaches showToast through the default error callback.
        assertEquals("商户不存在", viewModel.viewState.showToast.value)
    }

    @Test
    fun dialogClosesBeforeSuccessRuns() {
        val viewModel = RealNameViewModel()
        val events = mutableListOf<String>()
        // observeForever is not wrapped by SingleLiveEvent, so each event is recorded as it is
        // set.
        viewModel.viewState.showDialogProgress.observeForever { events += "show" }
        viewModel.viewState.dismissDialogProgress.observeForever { events += "dismiss" }
        viewModel.realStatusData.observeForever { events += "status ${it.ISBINDPRODUCT}" }
        viewModel.queryRegisterStatus("110101199001011234")
        waitUntil { events.size == 3 }
        // The dismiss comes before the status delivered by the success callback.
        assertEquals(listOf("show", "dismiss", "status 0"), events)
        // The request label logged by launchOnResultXml is the endpoint path, followed by the
        // answer.
        assertTrue(ShadowLog.getLogsForTag("rongcb").last().msg.startsWith("Mpay_mng/queryOtherProduct.tranm "))
    }

    @Test
    fun xmlHelperReadsBeansFromElementsOfTheirFieldNames() {
        val xml = "<ROOT><TRANDETAIL><SCOBUS>餐饮</SCOBUS></TRANDETAIL><TRANDETAIL><SCOBUS>A&amp;B</SCOBUS>" +
            "</TRANDETAIL><ISBINDPRODUCT>1</ISBINDPRODUCT></ROOT>"
        // Each TRANDETAIL becomes one bean; select is not a String, so it keeps false.
        val scopes = XmlHelper.getInstance().getList(ScobusBean::class.java, xml, "TRANDETAIL")
        assertEquals(listOf("餐饮", "A&B"), scopes.map { it.SCOBUS })
        // getObject finds ISBINDPRODUCT anywhere in the document; with no such element, the field
        // stays null.
        assertEquals("1", XmlHelper.getInstance().getObject(RealStatusBean::class.java, xml).ISBINDPRODUCT)
        assertNull(XmlHelper.getInstance().getObject(RealStatusBean::class.java, "<ROOT/>").ISBINDPRODUCT)
    }
}
