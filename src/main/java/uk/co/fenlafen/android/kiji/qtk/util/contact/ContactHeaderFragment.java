/*
 * Builds a header view showing a contact's photo, name and company, taking the Contact stored as a
 * Serializable in the fragment's arguments under Contact.CONTACT_KEY. If the arguments, the
 * inflated layout or the contact are missing, it logs an error and returns no view.
 */
package uk.co.fenlafen.android.kiji.qtk.util.contact;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.fenlafen.android.kiji.qtk.R;

public class ContactHeaderFragment extends Fragment {
	private final static String TAG = "ContactHeaderFragment";
	
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		/* Get contact data */
		final Bundle arguments = this.getArguments();
		
		/* Create view if there's a contact */
		if (arguments != null) {
			// The cast yields null when nothing is stored under the key, which the check below
			// handles.
			final Contact contact = (Contact) arguments.getSerializable(Contact.CONTACT_KEY);
			ViewGroup header;
			       
			/* Inflate contact header */
	        header = (ViewGroup) inflater.inflate(R.layout.contact_header, container, false);
	        
	        if (header != null && contact != null) {
		        /* Set contact image */
		        ImageView view = (ImageView) header.findViewById(R.id.contactImage);
		        if (view != null) {
		        	// A contact without a photo loses the image view entirely, so the layout shows
		        	// no empty placeholder.
		        	if (contact.hasImage()) {
		        		view.setImageBitmap(contact.image());
		        	} else {
		        		/* Remove image if there is no picture */
		        		header.removeView(view);
		        	}
		        }
		        
		        /* Set contact name */
		        TextView text = (TextView) header.findViewById(R.id.contactNameText);
		        text.setText(contact.displayName());
		        
		        /* Set contact company */
		        text = (TextView) header.findViewById(R.id.contactCompanyText);
		        // company() is null when the contact has no organisation.
		        text.setText(contact.company());
		        
		        Log.v(TAG, "Created header for " + contact.displayName());
		        return header;
	        }
		} 
		
		/* Problem has occurred if you get here */
		Log.e(TAG, "Error: Must pass contact in Bundle");
        // A null return means the fragment shows no UI.
        return null;
    }
}
