/*
 * Bottom popup with three linked NumberPicker wheels, filled from one JSON object read in
 * onCreate. Turning the province wheel refills the cities and their areas, and turning the city
 * wheel refills the areas. Each turn reports the current names, and the confirm button reports
 * them and then dismisses the popup.
 */
package com.priribex.baselib.view.xpopupext.popup

import android.content.Context
import android.view.View
import android.widget.NumberPicker
import com.lxj.xpopup.core.BottomPopupView
import com.priribex.baselib.view.xpopupext.listener.CityPickerListener
import com.priribex.rongcb.R
import org.json.JSONObject

/** Province, city and area wheels from the assets' pca.json ({province: {city: [areas]}}). */
class CityPickerPopup(context: Context) : BottomPopupView(context) {

    private var areaGone = false
    private var listener: CityPickerListener? = null

    /**
     * Must be called before the popup is created; onCreate reads it once for visibility, and
     * area() reads it on each call.
     */
    fun setAreaGone(gone: Boolean) {
        areaGone = gone
    }

    fun setCityPickerListener(listener: CityPickerListener) {
        this.listener = listener
    }

    override fun getImplLayoutId() = R.layout.popup_city_picker

    override fun onCreate() {
        val data = JSONObject(context.assets.open("pca.json").bufferedReader().readText())
        val provinceWheel = findViewById<NumberPicker>(R.id.province)
        val cityWheel = findViewById<NumberPicker>(R.id.city)
        val areaWheel = findViewById<NumberPicker>(R.id.area)
        areaWheel.visibility = if (areaGone) View.GONE else View.VISIBLE
        val provinces = data.keys().asSequence().toList()
        var cities = listOf<String>()
        var areas = listOf<String>()
        fun province() = provinces[provinceWheel.value]
        // An empty city or area list, or no matching JSON array, yields an empty name instead of
        // an index error.
        fun city() = cities.getOrElse(cityWheel.value) { "" }
        fun area() = if (areaGone) "" else areas.getOrElse(areaWheel.value) { "" }
        fun fillAreas() {
            val list = data.getJSONObject(province()).optJSONArray(city())
            areas = List(list?.length() ?: 0) { list!!.getString(it) }
            areaWheel.setItems(areas)
        }
        // Refilling the cities resets the city wheel to 0, so the areas must be refilled for that
        // first city.
        fun fillCities() {
            cities = data.getJSONObject(province()).keys().asSequence().toList()
            cityWheel.setItems(cities)
            fillAreas()
        }
        provinceWheel.setItems(provinces)
        fillCities()
        val onTurn = NumberPicker.OnValueChangeListener { wheel, _, _ ->
            if (wheel == provinceWheel) fillCities() else if (wheel == cityWheel) fillAreas()
            // Reported after refilling, so the names match the updated wheels; a turn of the area
            // wheel refills nothing.
            listener?.onCityChange(province(), city(), area())
        }
        listOf(provinceWheel, cityWheel, areaWheel).forEach { it.setOnValueChangedListener(onTurn) }
        findViewById<View>(R.id.btnConfirm).setOnClickListener {
            listener?.onCityConfirm(province(), city(), area(), it)
            dismiss()
        }
    }
}
