/*
 * Opens a PDF from the path and password given in the intent extras, draws one page at a time into
 * a screen-sized bitmap through PdfiumSDK, and shows it in a zoomable PhotoView. onCreate reads
 * the extras, wires the gestures and buttons, and calls initBook last, which opens the document
 * and draws page 0. Horizontal flings go through prevPage or nextPage, which keep the index inside
 * 0 to pageCount-1 before calling renderPage. The contents button starts PDFTocBmActivity with
 * request code 1, and onActivityResult draws the page number it returns.
 */
package mam.reader.ilibrary.pdfreader

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import com.github.chrisbanes.photoview.OnPhotoTapListener
import com.github.chrisbanes.photoview.OnSingleFlingListener
import com.github.chrisbanes.photoview.PhotoView
import com.github.chrisbanes.photoview.PhotoViewAttacher

import java.io.File

import mam.reader.ijakarta.R
import mam.reader.ilibrary.app.AksaramayaApp
import mam.reader.ilibrary.model.TocOrBm

import org.benjinus.pdfium.PdfiumSDK

class PDFiumReader : AppCompatActivity() {
    lateinit var sdk:PdfiumSDK
    lateinit var bitmap: Bitmap
    private lateinit var app:AksaramayaApp
    /**
     * Zero-based index of the page last requested; prevPage and nextPage step from it.
     */
    private var page: Int = 0
    private var pageCount: Int = 0
    /**
     * Filled by the fling listener with the start and end x of each fling.
     */
    var startX = 0f
    var endX = 0f

    lateinit var mImageView:PhotoView
    private var path = ""
    private var password = ""



    /**
     * page is set before the try, so if rendering throws, the old image stays on screen but the
     * index still points at the requested page.
     */
    private fun renderPage(page: Int) {
        this.page = page
        try {
            // A new bitmap is allocated on every call, and the page is scaled to fill the whole
            // display area.
            bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888)
            sdk.renderPageBitmap(bitmap, page, 0, 0, screenWidth, screenHeight, true)
            mImageView.setImageBitmap(bitmap)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * The page count is cached here because nextPage checks against it instead of asking the SDK.
     */
    private fun initBook() {
        val pfd = ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
        sdk = PdfiumSDK()
        sdk.newDocument(pfd, password)
        pageCount = sdk.getPageCount()
        sdk.getDocumentMeta()
        // Passes the first and last page index, so the range covers every page before page 0 is
        // drawn.
        sdk.openPage(0, sdk.getPageCount() - 1)
        renderPage(0)
    }
    private fun saveLastRead() {
    }
    /**
     * Taken from the system display metrics, so the size is the whole screen, not the view.
     */
    private val screenHeight: Int
        get() = Resources.getSystem().displayMetrics.heightPixels
    private val screenWidth: Int
        get() = Resources.getSystem().displayMetrics.widthPixels
    private fun toggleBar() {
        // The bottom bar's visibility decides the state of both bars, so the two always switch
        // together.
        if (findViewById<LinearLayout>(R.id.bottomBar)!!.visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.topBar)!!.visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.bottomBar)!!.visibility = View.INVISIBLE
        } else {
            findViewById<LinearLayout>(R.id.topBar)!!.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.bottomBar)!!.visibility = View.VISIBLE
        }
    }
    private fun prevPage() {

        if (page > 0) {
            renderPage(page - 1)
        } else {
            Log.d("PDFSDK", "FIRST PAGE")
        }
    }
    private fun nextPage() {
        // With pageCount 10, page 8 moves to 9, while page 9 only logs.
        if (page < pageCount - 1) {
            renderPage(page + 1)
        } else {
            Log.d("PDFSDK", "LAST PAGE")
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 1 matches the contents launch. A missing page_no extra falls back to page 0, while
        // a null data intent throws.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val page_no = data!!.getIntExtra("page_no", 0)
            renderPage(page_no)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pdfium_reader_act)
        // FLAG_SECURE keeps the rendered pages out of screenshots and non-secure displays.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE)

        app = application as AksaramayaApp

        mImageView = findViewById<PhotoView>(R.id.imageView)!!

        // Both extras are required, and !! throws if either is missing.
        path = intent.extras!!.getString("PDFPath")!!

        password = intent.extras!!.getString("PDFPswd")!!

        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Asks only when permission is not yet granted and no rationale has to be shown.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        1)

            }
        }
        PhotoViewAttacher(findViewById<PhotoView>(R.id.imageView)).apply {
            // A horizontal swipe longer than 300px turns the page
            setOnSingleFlingListener(object:OnSingleFlingListener{
                override fun onFling(
                    e1: MotionEvent,
                    e2: MotionEvent,
                    velocityX: Float,
                    velocityY: Float
                ): Boolean {
                    this@PDFiumReader.startX = e1.x
                    this@PDFiumReader.endX = e2.x
                    // For example, a start at 100 and an end at 450 gives 350, which is more than
                    // 300, so prevPage runs. An end at 350 gives 250 and does nothing.
                    if (this@PDFiumReader.endX > this@PDFiumReader.startX) {
                        if (this@PDFiumReader.endX - this@PDFiumReader.startX > 300) {
                            this@PDFiumReader.prevPage()
                        }
                    } else if (this@PDFiumReader.startX - this@PDFiumReader.endX > 300) {
                        this@PDFiumReader.nextPage()
                    }
                    // Returning false leaves the fling unconsumed for PhotoView.
                    return false
                }

            })
            setOnPhotoTapListener(object : OnPhotoTapListener {
                override fun onPhotoTap(view: ImageView?, x: Float, y: Float) {
                    toggleBar()
                }
            })
        }

        findViewById<ImageButton>(R.id.btnBack)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                saveLastRead()
                finish()
            }
        })
        findViewById<ImageButton>(R.id.ibToc)!!.setOnClickListener {
            val intent = Intent(this@PDFiumReader, PDFTocBmActivity::class.java)
            val toc_list: MutableList<TocOrBm> = ArrayList<TocOrBm>()
            // Each entry's page index and title are copied into TocOrBm so the list can travel as
            // a Serializable extra.
            val tocs = this.sdk.getTableOfContents()
            if (tocs.isNotEmpty()) {
                for (entry in tocs) {
                    val pageIndex: Int = entry!!.getPageIdx().toInt()
                    val title_ = entry.getTitle()
                    toc_list.add(TocOrBm(pageIndex, title_))
                }
            }
            // The bookmark list is always sent empty.
            val bm_list: MutableList<TocOrBm> = ArrayList<TocOrBm>()
            intent.putExtra("tocs", toc_list as java.io.Serializable)
            intent.putExtra("bms", bm_list as java.io.Serializable)
            startActivityForResult(intent, 1)
        }

        findViewById<ImageButton>(R.id.ibBookmark)!!
                .setOnClickListener {
                    app.showLongToast("Dalam Pengembangan")
                }

        findViewById<ImageButton>(R.id.ibView)!!
                .setOnClickListener {
                    app.showLongToast("Dalam Pengembangan")
                }

        // Runs after every listener is set. Until it returns, sdk is uninitialised, so the
        // contents button depends on it having finished.
        initBook()
    }

    override fun onDestroy() {
        super.onDestroy()
        sdk.closeDocument()
    }
}
