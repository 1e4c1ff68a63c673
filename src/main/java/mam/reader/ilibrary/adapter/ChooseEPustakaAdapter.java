/*
 * Binds ELibrary entries as rows showing a library logo, its name, its available copies and a
 * member badge. Row clicks and the next button both hand the library to a ChooseLibraryListener.
 * That listener is only taken from the context when the choose_library_adapter layout is used;
 * with other layouts, clicks do nothing.
 */
package mam.reader.ilibrary.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.view.MocoTextView;

public class ChooseEPustakaAdapter extends ArrayAdapter<ELibrary> implements OnClickListener {

	private AksaramayaApp app;
	private Context context;
	private ChooseEPustakaViewHolder holder;
	private int layoutResId;
	ChooseLibraryListener listener;

	/**
	 * The context must be an Activity with an AksaramayaApp application; for the
	 * choose_library_adapter layout it must also implement ChooseLibraryListener.
	 */
	public ChooseEPustakaAdapter(Context context, int layout) {
		super(context,layout);
		this.context = context;
		this.app = (AksaramayaApp) ((Activity) context).getApplication();
		this.layoutResId = layout;
		if(layout==R.layout.choose_library_adapter)
			this.listener = (ChooseLibraryListener) context;
		
		
	}
	
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {


		if (view == null) {
			view = LayoutInflater.from(context).inflate(layoutResId, null);
			holder = new ChooseEPustakaViewHolder();
			holder.cover = (ImageView) view.findViewById(R.id.epustaka_adapter_ivCover);
			holder.totalBooksText = (MocoTextView) view.findViewById(R.id.epustaka_adapter_total_books);
			holder.nameText = (MocoTextView) view.findViewById(R.id.epustaka_adapter_tvName);
			holder.nextButton = (ImageButton) view.findViewById(R.id.epustaka_adapter_ibNext);
			holder.memberBadge =  view.findViewById(R.id.choose_library_adapter_vhasMember);
			
			view.setTag(holder);
		}
		
		holder = (ChooseEPustakaViewHolder) view.getTag();
		final ELibrary library = getItem(position);
		
		app.logDebug(this,library==null?"EIB NULL":"ELIB NOT NULL");
		app.logDebug(this,library.getLibrary()==null?"LIB NULL":"LIB NOT NULL");
		app.logDebug(this,library.getLibrary().getImage()==null?"LOGO NULL":"LOg NOT NULL");
		
		// The old drawable is cleared first so a recycled row shows no previous logo. A new image
		// is loaded only when the URL ends in .jpg, .png or .jpeg.
		holder.cover.setImageDrawable(null);
		if(library.getLibrary().getImage()!=null)
			if(library.getLibrary().getImage().endsWith(".jpg")|| library.getLibrary().getImage().endsWith(".png") || library.getLibrary().getImage().endsWith(".jpeg"))
			app.getImageLoader().displayImage(library.getLibrary().getImage(), 
									holder.cover,
									app.getPlainOptions(app.epustakaType), 
									app.getImageDownloader());
		
		
		holder.nameText.setText(library.getLibrary().getName().replaceFirst("^\\s*",""));
		// Positive stock shows the available count between the available and books labels; zero or
		// less shows the run-out message.
		if(library.getLibrary().getAvailableCopy()>0){
			holder.totalBooksText.setVisibility(View.VISIBLE);
			holder.totalBooksText.setText(context.getResources().getString(R.string.available)+" "+library.getLibrary().getAvailableCopy()+" "+context.getResources().getString(R.string.books));
		}else{
			holder.totalBooksText.setText(context.getResources().getString(R.string.book_stock_run_out));
		}
		
		if(holder.nextButton!=null)
			holder.nextButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(listener!=null)
						listener.onLibraryClick(library); 
				}
			});
		
		if(library.getLibrary().isMember()) {
			holder.memberBadge.setVisibility(View.VISIBLE);
		}else{
			holder.memberBadge.setVisibility(View.GONE);
		}
		
		// The whole row forwards to the same listener as the next button, guarded by the same null
		// check.
		view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(listener!=null)
					listener.onLibraryClick(library); 
			}
		});

		return view;
	}
	
	
	
	public interface ChooseLibraryListener {
        void onLibraryClick(ELibrary library);
    }
	
	@Override
	public void onClick(View v) {
		
	}

	class ChooseEPustakaViewHolder {
		ImageView cover;
		MocoTextView totalBooksText;
		MocoTextView nameText;
		ImageButton nextButton;
		View memberBadge;
	}


}
