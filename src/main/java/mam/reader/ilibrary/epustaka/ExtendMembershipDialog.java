/*
 * Dialog offering two ways to extend a library membership: the regular route, whose point cost is
 * displayed, or a unique code. onCreateDialog reads the "library" and "config" parcelables from
 * the arguments, shows the points, and disables any option the config marks unavailable. onClick
 * passes the choice to listener and dismisses the dialog. listener is not assigned in this class,
 * so whoever shows the dialog must set it before a button is pressed.
 */
package mam.reader.ilibrary.epustaka;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.model.elibrary.Library;
import mam.reader.ilibrary.model.elibrary.LibraryConfig;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class ExtendMembershipDialog extends DialogFragment implements OnClickListener{
	
	Library library;
	EditText uniqueIdField;
	LibraryConfig config;
	ExtendMembershipDialog.ExtendMembershipListener listener;
	
	public interface ExtendMembershipListener{
		void onRegularExtend();
		void onUniqueIdExtend(String uniqueId);
	}

	@Override
	public void onClick(View v) {
		// An empty unique code shows a toast and returns before dismiss, so the dialog stays open
		// for the user to type one. Unknown view IDs also return without dismissing.
		switch (v.getId()) {
		case R.id.extends_membership_regular:
			listener.onRegularExtend();
			break;
		case R.id.extends_membership_byUniqueId:
			String uniqueId = uniqueIdField.getText().toString();
			if (uniqueId.length()>0) {
				listener.onUniqueIdExtend(uniqueId);
			}else{
				Toast.makeText(getActivity(), getResources().getString(R.string.uniq_code_needed), Toast.LENGTH_SHORT).show();
				return;
			}
			
			break;

		default:
			return;
		}
		this.dismiss();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View view = inflater.inflate(R.layout.extends_membership, null);
		builder.setView(view);
		
		View regular = view.findViewById(R.id.extends_membership_regular);
		
		MocoTextView point = (MocoTextView) view.findViewById(R.id.extends_membership_tvPoint);
		MocoTextView textPoint = (MocoTextView) view.findViewById(R.id.extends_membership_tvTextPoint);
		regular.setOnClickListener(this);
		
		uniqueIdField = (EditText) view.findViewById(R.id.extends_membership_etUniqueId);
		MocoButton byUniqueId = (MocoButton) view.findViewById(R.id.extends_membership_byUniqueId);
		byUniqueId.setOnClickListener(this);
		
		library = getArguments().getParcelable("library");
		config = getArguments().getParcelable("config");
		
		// Shows config.getPoint() divided by 1000, followed by a space.
		point.setText(config.getPoint()/1000+" ");
		
		// When regular extension is unavailable, the point text is replaced by a "not available"
		// string, its label is hidden, and the regular button is disabled.
		if(config.isRegularAvailable()==false){
			point.setText(getResources().getString(R.string.not_available));
			textPoint.setVisibility(View.GONE);
			regular.setEnabled(false);
			regular.setClickable(false);
		}
		
		// When unique-code extension is unavailable, the button shows "not available" and both the
		// field and the button are disabled, so onClick cannot reach that branch.
		if(config.isUniqueIdAvailable()==false){
			
			byUniqueId.setText(getResources().getString(R.string.not_available));
			uniqueIdField.setEnabled(false);
			byUniqueId.setEnabled(false);
			byUniqueId.setClickable(false);
		}
		
		return builder.create();
	}
}
