/*
 * Binds a contacts cursor to list rows made of a checkable text line and a round photo. getView
 * reads each row's contact id from the cursor and checks the inherited contact-info map. If the
 * map already holds text for that id, the row is filled at once: text, photo through Picasso, and
 * checked state from the selection map. If not, the row is cleared and a ContactInfoFetcherTask is
 * started with this adapter as its listener. onContactInfoFetched then fills the row through the
 * same steps as the cached case.
 */
package com.raltedor.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.raltedor.R;
import com.raltedor.interfaces.OnContactInfoFetchedListener;
import com.raltedor.interfaces.SelectedContactsInterface;
import com.raltedor.tasks.ContactInfoFetcherTask;
import com.raltedor.views.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;

public class RecipientsCursorAdapter extends BaseContactsAdapter
    implements OnContactInfoFetchedListener {

   /**
    * Built from the runtime class, so a subclass logs under its own simple name.
    */
   private final String DEBUG_TAG = getClass().getSimpleName();

   /**
    * Placeholder used until setSelectedContactListener is called; it returns null, so a real
    * interface must be set before any row with cached info is bound.
    */
   private SelectedContactsInterface mSelectedContactsInterface = new SelectedContactsInterface() {

      @Override
      public HashMap<Integer, Boolean> getSelectedContacts() {
         return null;
      }

      @Override
      public void setSelectedContacts(HashMap<Integer, Boolean> selectedContacts) {

      }
   };

   public RecipientsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
                                  Activity a, int flags) {
      super(context, layout, c, from, to, a, flags);
   }

   @Override
   public void setSelectedContactListener(SelectedContactsInterface sci) {
      // Replaces the placeholder; rows read the selection map from this interface on every bind.
      mSelectedContactsInterface = sci;
   }

   /**
    * Returns the view for the passed position.
    *
    * @param position,    the item position in the list, that we want the view for.
    * @param convertView, the views that was scrolled off screen.
    * @param parent,      the {@link ListView} that will be host to the view
    *                     being requested
    * @return the {@link View} of the list item at the specified position.
    */
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {

      ViewHolder viewHolder;

      if (convertView == null) {
         convertView = mLayoutInflater.inflate(R.layout.contact_entry2, parent, false);

         viewHolder = new ViewHolder();
         viewHolder.contactInfoCheckedTextView = (CheckedTextView) convertView.findViewById(R.id.contact_info_ctv);
         viewHolder.contactRoundedImageView = (RoundedImageView) convertView.findViewById(R.id.contact_riv);

         convertView.setTag(viewHolder);
      } else {
         viewHolder = (ViewHolder) convertView.getTag();
         // A recycled row still shows the photo of its last contact, so it is reset to the default
         // drawable before rebinding.
         viewHolder.contactRoundedImageView.setImageDrawable(mDefaultContactDrawable);
      }

      // The holder records which list position it now shows; the same position is also handed to
      // the fetch task.
      viewHolder.position = position;
      Cursor cursor = getCursor();

      if (cursor != null) {

         // The cursor is shared by all rows, so it must be moved to this position before any
         // column is read.
         cursor.moveToPosition(position);

         // This _ID is the key for both the contact-info map and the selection map.
         int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
         Log.d(DEBUG_TAG, "A getView() : contactId " + contactId);

         if (mContactInfoHashMap.get(contactId) != null) {
            Log.d(DEBUG_TAG, "B getView() : mContactInfoHashMap.get(contactId) != null : contactId " + contactId);
            CharSequence contactInfo = mContactInfoHashMap.get(contactId);
            Log.d(DEBUG_TAG, "C getView() : mContactInfoHashMap.get(contactId) != null : contactInfo " + contactInfo);
            viewHolder.contactInfoCheckedTextView.setText(contactInfo);
            Uri contactUri = getContactUri(contactId);

            // The image view is cast to Picasso's Target, so RoundedImageView must implement
            // Target; the placeholder shows until the photo arrives.
            Picasso.with(mContext)
                    .load(contactUri)
                    .placeholder(R.drawable.ic_contact_picture)
                    .into((Target) viewHolder.contactRoundedImageView);

            // A contact with no entry in the selection map is not selected.
            HashMap<Integer, Boolean> sc = mSelectedContactsInterface.getSelectedContacts();
            boolean selected = Boolean.TRUE.equals(sc.get(contactId));
            viewHolder.contactInfoCheckedTextView.setChecked(selected);
         } else {
            // Blanks recycled text and photo so the row shows no stale contact while its info is
            // fetched.
            viewHolder.contactInfoCheckedTextView.setText("");
            viewHolder.contactRoundedImageView.setImageResource(R.drawable.ic_contact_picture);

            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            Log.d(DEBUG_TAG, "D getView() : name " + name);
            // The task receives the shared map, this holder and this adapter as listener; it is
            // stored on the holder for that row.
            viewHolder.contactInfoFetcherTask = new ContactInfoFetcherTask(this,
                    mContactInfoHashMap, viewHolder, mContext, position, name);
            viewHolder.contactInfoFetcherTask.execute(contactId);
         }
      }

      return convertView;
   }

   @Override
   public void onContactInfoFetched(ViewHolder viewHolder, int contactId) {
      // Does nothing unless the map now has text for this id, so a row with no fetched info stays
      // blank.
      if (mContactInfoHashMap.get(contactId) != null) {
         CharSequence contactInfo = mContactInfoHashMap.get(contactId);
         viewHolder.contactInfoCheckedTextView.setText(contactInfo);
         Uri contactUri = getContactUri(contactId);

         Picasso.with(mContext)
                 .load(contactUri)
                 .placeholder(R.drawable.ic_contact_picture)
                 .into((Target) viewHolder.contactRoundedImageView);

         HashMap<Integer, Boolean> sc = mSelectedContactsInterface.getSelectedContacts();
         boolean selected = Boolean.TRUE.equals(sc.get(contactId));
         viewHolder.contactInfoCheckedTextView.setChecked(selected);
      }
   }
}
