/*
 * A stored shipping service level for a product model, shown in selectable lists by its name and
 * keyed by its lowercased level. saveFromServer copies the server's fields and joins the day
 * offsets into a comma-separated dayString. Only dayString is written to the table, because days
 * has no column. estimatedArrivalDatesForDate and maxOfDays read dayString back, so they return
 * nothing useful until saveFromServer has filled it.
 */
package com.sylelia.feltcards.model

import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import com.sylelia.feltcards.interfaces.SelectableItem
import com.sylelia.feltcards.util.Callback
import com.sylelia.feltcards.util.Utils
import com.gustavofao.jsonapi.Annotations.SerialName
import com.gustavofao.jsonapi.Annotations.Type
import org.joda.time.DateTimeConstants
import org.joda.time.LocalDate

@Table(name = ProductModelServiceLevel.TABLE, id = "_id")
@Type(ProductModelServiceLevel.TYPE)
class ProductModelServiceLevel : BaseModel(), SelectableItem {

    companion object {
        const val TABLE = "product_model_service_levels"
        const val TYPE = "product-model-service-levels"

        /**
         * The class argument is not used; rows are filtered only by the product_model column
         * matching productModelId.
         */
        fun fetchLevelsByProductModel(productModelServiceLevelClass: Class<ProductModelServiceLevel>, productModelId: Long?, callback: Callback<List<ProductModelServiceLevel>>) {
            BaseModel.fetchAll(BaseModel.from(ProductModelServiceLevel::class.java).and("product_model = ?", productModelId), callback)
        }
    }

    @SerialName("service_level")
    @Column(name = "service_level")
    var serviceLevel: String? = null

    @SerialName("list_price")
    @Column(name = "list_price")
    var listPrice: Int? = null

    @SerialName("product_model")
    @Column(name = "product_model")
    var productModel: ProductModel? = null

    @SerialName("service_name")
    @Column(name = "service_name")
    var serviceName: String = ""

    @SerialName("days")
    var days: MutableList<Int>? = null

    @Column(name = "days")
    var dayString: String = ""

    override fun getLabel(): String {
        return serviceName
    }

    override fun getValue(): String {
        // Throws if serviceLevel is null.
        return serviceLevel!!.lowercase()
    }

    override fun saveFromServer(model: BaseModel) {
        serviceLevel = (model as ProductModelServiceLevel).serviceLevel
        listPrice = model.listPrice
        serviceName = model.serviceName
        // Keep the current product model when the server sends none
        model.productModel?.let { productModel = it.saveFromServer() as ProductModel }
        // Cleared first so offsets from an earlier sync never carry over; for example, days [1, 2,
        // 5] becomes "1,2,5", and a null or empty list leaves "".
        dayString = ""
        if(Utils.isNotEmpty(model.days)) {
            for(i in model.days!!) {
                if(Utils.isNotEmpty(dayString)) {
                    dayString += ",$i"
                } else {
                    dayString = "$i"
                }
            }
        }

        super.saveFromServer(model)
    }

    fun estimatedArrivalDatesForDate(date: LocalDate): MutableList<LocalDate> {
        val result = mutableListOf<LocalDate>()

        // No stored offsets gives an empty list. A non-numeric entry would make toInt throw.
        if(dayString.isEmpty()) {
            return result
        }

        val arr = dayString.split(",")
        for(i in arr) {
            // Each offset is added to the start date; for example, Thursday plus 2 lands on
            // Saturday.
            var dateCursor = date.plusDays(i.toInt())
            // If the day of the week passes through a weekend...
            when (dateCursor.dayOfWeek) {
                DateTimeConstants.MONDAY -> {
                    // A Friday start that lands on Monday gets one more day for levels containing
                    // "two"; for example, Friday plus 3 becomes Tuesday.
                    if (date.dayOfWeek == DateTimeConstants.FRIDAY && serviceLevel!!.lowercase().contains("two")) {
                        dateCursor = dateCursor.plusDays(1)
                    }
                }
                DateTimeConstants.SATURDAY -> {
                    if (serviceLevel!!.lowercase().contains("saturday")) {
                        // 2 Day + Saturday delivery
                    } else {
                        // A Saturday arrival moves to Monday unless the level contains "saturday".
                        dateCursor = dateCursor.plusDays(2)
                    }
                }
                DateTimeConstants.SUNDAY -> {
                    // A Sunday arrival moves to Monday, or to Tuesday for levels containing "two".
                    dateCursor = dateCursor.plusDays(1)
                    if(serviceLevel!!.lowercase().contains("two")) {
                        dateCursor = dateCursor.plusDays(1)
                    }
                }
            }

            result.add(dateCursor)
        }
        return result
    }

    fun maxOfDays(): Int {
        if(dayString.isEmpty() || dayString.isBlank()) {
            return 0
        }
        // Gives the largest offset; for example, "1,3,2" gives 3.
        return dayString.split(",").map { it.toInt() }.max() ?: 0
    }
}
