/*
 * Speaks a one-sentence order summary through the platform TextToSpeech engine, and switches the
 * engine to Chinese once it reports successful initialisation.
 */
package com.sollavan.app.speaker

import android.content.Context
import android.speech.tts.TextToSpeech
import com.sollavan.app.domain.Order
import java.util.Locale

/** 用系统 TextToSpeech 朗读订单的一句话摘要。 */
class OrderSpeaker(context: Context) : TextToSpeech.OnInitListener {
    private val tts = TextToSpeech(context, this)

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) tts.language = Locale.CHINA
    }

    /** 朗读订单并标记 [Order.spoken]。 */
    fun speak(order: Order) {
        val text = buildString {
            append("${order.platform.shortTag}新订单，${order.startName ?: "未知起点"}到${order.endName ?: "未知终点"}")
            // The price is rounded to whole yuan, so 29.6 gives "30元". A missing price or pickup
            // leaves its clause out.
            order.priceYuan?.let { append("，${"%.0f".format(it)}元") }
            order.pickupKm?.let { append("，接驾${it}公里") }
        }
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, order.id)
        order.spoken = true
    }
}
