/*
 * Shows an ePub in FolioReader with screen capture blocked, and registers this activity as the
 * reader's highlight, read-position, close and recommendation listener. onCreate reads the intent
 * extras, registers the listeners, then starts two background threads that load bundled highlights
 * and a stored read position from assets and hand them to the reader. The book opens only if the
 * "result" extra is present. Closing the reader finishes the activity, and onDestroy clears the
 * FolioReader state.
 */
package mam.reader.ilibrary.epubreader

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.WindowManager
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.folioreader.FolioReader
import com.folioreader.model.HighLight
import com.folioreader.model.ReadPosition
import com.folioreader.model.ReadPositionImpl
import com.folioreader.ui.base.OnSaveHighlight
import com.folioreader.util.ObjectMapperSingleton
import com.folioreader.util.OnHighlightListener
import com.folioreader.util.ReadPositionListener
import com.folioreader.util.RecomendationListener
import mam.reader.ilibrary.bookdetail.SendThingToFriends
import mam.reader.ilibrary.model.book.BookItem
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

/**
 * Opens the ePub passed in the intent extras with FolioReader.
 */
class EPubReaderAct : AppCompatActivity(), FolioReader.OnClosedListener, OnHighlightListener, ReadPositionListener, RecomendationListener {


    private val logTag = EPubReaderAct::class.java.simpleName;
    private var result: String? = null
    private var folioReader: FolioReader? = null
    lateinit var book: BookItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and showing the window on non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE)
        // The extras are force-unwrapped, so a launch without extras throws, and the "book" cast
        // throws if the parcelable is not a BookItem.
        result = intent.extras!!.getString("result")
        var content_title = intent.extras!!.getString("content_title")
        var content_url = intent.extras!!.getString("content_url")
        book = intent.extras!!.getParcelable<Parcelable>("book") as BookItem
        folioReader = FolioReader.get().setOnHighlightListener(this)
                .setReadPositionListener(this)
                .setOnClosedListener(this).setRecomendationListener(this)

        // Both loads run on their own threads, so nothing orders them against each other or
        // against openBook below.
        getHighlightsAndSave()
        loadReadPosition()
        if (result != null) {
            folioReader?.openBook(result, content_title, content_url)
        }

    }

    private fun getHighlightsAndSave() {
        val highlightsJson = loadAssetTextAsString("highlights/highlights_data.json")
        // A null result (missing or unreadable asset) or empty text skips parsing altogether.
        if (!highlightsJson.isNullOrEmpty()) {
            Thread(Runnable {
                var highlightList: List<HighLight>? = null
                val objectMapper = ObjectMapper()
                try {
                    highlightList = objectMapper.readValue(
                            highlightsJson, object : TypeReference<List<HighLight>>() {

                    })
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                // A parse failure leaves the list null, so no highlights are saved.
                if (highlightList != null)
                    folioReader?.saveReceivedHighLights(highlightList,
                            OnSaveHighlight { })
            }).start()
        }
    }

    private fun loadReadPosition() {
        Thread(Runnable {
            var readPosition: ReadPosition? = null
            val objectMapper = ObjectMapperSingleton.getObjectMapper()
            try {
                readPosition = objectMapper.reader().forType(ReadPositionImpl::class.java).readValue(
                        assets.open("read_positions/read_position.json"))


            } catch (e: IOException) {
                e.printStackTrace()
            }

                // An IOException leaves readPosition null, and that null is still passed to
                // setReadPosition.
                folioReader?.setReadPosition(readPosition)

        }).start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This undoes the FolioReader set-up done in onCreate when the activity goes away.
        FolioReader.clear()
    }

    /**
     * The reader closing ends this activity too.
     */
    override fun onFolioReaderClosed() {
        println("reader closed")
        finish()
    }

    override fun onHighlight(highlight: HighLight?, type: HighLight.HighLightAction?) {

    }

    /**
     * The position is only logged here, not stored.
     */
    override fun saveReadPosition(point: ReadPosition?) {

        Log.i(logTag, "-> ReadPosition = ${point?.toJson()}")

    }

    /**
     * Passes the book from the extras to SendThingToFriends in recommend mode.
     */
    override fun recomendation() {
        val intent = Intent(this, SendThingToFriends::class.java)
        intent.putExtra(SendThingToFriends.bookItemKey, book)
        intent.putExtra(SendThingToFriends.sendWhatKey, SendThingToFriends.modeRecommend)
        startActivity(intent)

    }

    /**
     * Returns the asset's lines joined with '\n' and no trailing newline, so "a\nb\n" comes back
     * as "a\nb". Returns null for a null or empty name or on an IOException. The reader is closed
     * in finally on every path.
     */
    private fun loadAssetTextAsString(name: String?): String? {
        var `in`: BufferedReader? = null
        try {
            if (name == null || name.isEmpty())
                return null
            val buf = StringBuilder()
            `in` = BufferedReader(InputStreamReader(assets.open(name)))
            var str: String?
            var isFist = true
            while (true) {
                str = `in`.readLine()
                if (str == null) break
                // The flag keeps a separator from being added before the first line.
                if (isFist) isFist = false
                else buf.append('\n')
                buf.append(str)
            }

            return buf.toString()
        } catch (e: IOException) {
            Log.e("HomeActivity", "Error opening asset $name")
        } finally {
            if (`in` != null) {
                try {
                    `in`.close()
                } catch (e: IOException) {
                    Log.e("HomeActivity", "Error closing asset $name")
                }
            }
        }
        return null
    }

}
