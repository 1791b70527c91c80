/*
 * Sets up Google Mobile Ads: one banner and interstitials for song, group and sequence. Each
 * method first checks its companion id, and then MY_AD picks the fixed test ids, the real id, or
 * nothing. The interstitials load at once and reload from onAdClosed, so a fresh one is ready
 * after each showing.
 */
package com.alnetec.loopmaker.support.util

import android.content.Context
import android.widget.LinearLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

class AdHelper(){

    /**
     * AdNone shows nothing, AdTest uses the fixed test ids below, and AdReal uses the companion
     * ids.
     */
    enum class AD_TYPE{AdNone, AdTest, AdReal}
    var MY_AD = AD_TYPE.AdReal

    private val test_app_id = "ca-app-pub-3940256099942544~3347511713"
    private val test_banner = "ca-app-pub-3940256099942544/6300978111"
    private val test_inter = "ca-app-pub-3940256099942544/1033173712"

    // Ad ids are assigned by the app; a null id disables that ad
    companion object {
        /**
         * These live in the companion, so every AdHelper shares them, and they must be set before
         * the init calls read them.
         */
        var ad_app_id: String? = null
        var ad_banner: String? = null
        var ad_song: String? = null
        var ad_group: String? = null
        var ad_sequence: String? = null
    }

    /**
     * Assigned only by the matching init method after its id check passes, so using one whose id
     * was null throws UninitializedPropertyAccessException.
     */
    lateinit var adSongInter: InterstitialAd
    lateinit var adGroupInter: InterstitialAd
    lateinit var adSeqInter: InterstitialAd

    fun initAppId(context: Context){
        // In AdTest mode the SDK starts only when a real app id is also set, and it then uses the
        // test app id instead.
        if(ad_app_id == null) return
        when(MY_AD){
            AD_TYPE.AdNone -> return
            AD_TYPE.AdTest -> {
                MobileAds.initialize(context.applicationContext, test_app_id)
                MobileAds.setAppMuted(true)
            }
            AD_TYPE.AdReal -> {
                MobileAds.initialize(context.applicationContext, ad_app_id.toString())
                MobileAds.setAppMuted(true)}
        }
    }

    private fun getAdRequest(): AdRequest = AdRequest.Builder().build()

    fun initAdSequence(context: Context){
        if(ad_sequence == null) return

        // Created before the mode check, so under AdNone the field holds an ad with no unit id
        // that is never loaded.
        adSeqInter = InterstitialAd(context)
        when(MY_AD){
            AD_TYPE.AdNone -> return
            AD_TYPE.AdTest -> {
                adSeqInter.adUnitId = test_inter
            }
            AD_TYPE.AdReal -> {
                adSeqInter.adUnitId = ad_sequence.toString()
            }
        }
        adSeqInter.loadAd(getAdRequest())

        // Attached after the first load; each close requests a new ad, so the field stays ready
        // for the next show.
        adSeqInter.adListener=(object: AdListener(){
            override fun onAdClosed() {
                adSeqInter.loadAd(getAdRequest())
            }
        })
    }

    /**
     * Same flow as initAdSequence, for the group interstitial.
     */
    fun initAdGroup(context: Context){
        if(ad_group == null) return

        adGroupInter = InterstitialAd(context)
        when(MY_AD){
            AD_TYPE.AdNone -> return
            AD_TYPE.AdTest -> {
                adGroupInter.adUnitId = test_inter
            }
            AD_TYPE.AdReal -> {
                adGroupInter.adUnitId = ad_group.toString()
            }
        }
        adGroupInter.loadAd(getAdRequest())

        adGroupInter.adListener=(object: AdListener(){
            override fun onAdClosed() {
                adGroupInter.loadAd(getAdRequest())
            }
        })
    }

    /**
     * Same flow as initAdSequence, for the song interstitial.
     */
    fun initAdSong(context: Context){
        if(ad_song == null) return

        adSongInter = InterstitialAd(context)
        when(MY_AD){
            AD_TYPE.AdNone -> return
            AD_TYPE.AdTest -> {
                adSongInter.adUnitId = test_inter
            }
            AD_TYPE.AdReal -> {
               adSongInter.adUnitId = ad_song.toString()
            }
        }
        adSongInter.loadAd(getAdRequest())

        adSongInter.adListener=(object: AdListener(){
            override fun onAdClosed() {
                adSongInter.loadAd(getAdRequest())
            }
        })
    }

    fun loadBannerAd(context: Context, adLayout: LinearLayout){
        if(ad_banner == null) return

        // The view is added to adLayout only in the test and real branches, so under AdNone it is
        // dropped unshown.
        var adView = AdView(context)
        adView.adSize = AdSize.SMART_BANNER

        when(MY_AD){
            AD_TYPE.AdNone -> return
            AD_TYPE.AdTest -> {
                adView.adUnitId = test_banner
                adView.loadAd(getAdRequest())
                adLayout.addView(adView)
            }
            AD_TYPE.AdReal -> {
                adView.adUnitId = ad_banner.toString()
                adView.loadAd(getAdRequest())
                adLayout.addView(adView)
            }
        }
    }
}
