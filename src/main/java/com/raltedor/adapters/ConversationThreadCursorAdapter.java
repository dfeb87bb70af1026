/*
 * Binds a cursor of one conversation's SMS and MMS rows to chat-bubble list rows, picking a
 * received or sent layout for each row and reusing views through tagged ViewHolders. getView reads
 * each row only after getItemViewType has moved the shared cursor to it. SMS rows are drawn at
 * once, while MMS rows first query their addr rows to decide their direction. AddressFetcherTask
 * and MediaFetcherTask look up contacts and MMS parts off the UI thread, fill the synchronized
 * caches and the holder, and draw only if the holder still shows the position they were started
 * for. Binding a row also marks it read in the provider, and tapping an MMS media view opens that
 * part in another app.
 */
package com.raltedor.adapters;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedor.R;
import com.raltedor.activities.MessengerFragmentActivity;
import com.raltedor.models.Message;
import com.raltedor.util.ContactsUtils;
import com.raltedor.views.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The base class supplies mCursor, the inflater, the content resolver, the default picture, and
 * the URI and date helpers used here.
 */
public class ConversationThreadCursorAdapter extends BaseConversationAdapter {
	final private String DEBUG_TAG = this.getClass().getSimpleName();
	protected MessengerFragmentActivity mActivity;
	/**
	 * Values of the cursor's type column. getItemViewType returns them unchanged as list view
	 * types, so they must stay within the 7 types reported by getViewTypeCount.
	 */
	private static final int MESSAGE_TYPE_ALL = 0;
	private static final int MESSAGE_TYPE_INBOX = 1;
	private static final int MESSAGE_TYPE_SENT = 2;
	private static final int MESSAGE_TYPE_DRAFT = 3;
	private static final int MESSAGE_TYPE_OUTBOX = 4;
	private static final int MESSAGE_TYPE_FAILED = 5;
	private static final int MESSAGE_TYPE_QUEUED = 6;
	/**
	 * Compared with the type column of an MMS addr row and stored in ViewHolder.mmsType. RECIPIENT
	 * rows use the received layout and SENDER rows the sent layout.
	 */
	private static final int RECIPIENT = 0x89;
	private static final int SENDER = 0x97;
	private ActionBar mActionBar;
	/**
	 * The device's own line number, which may be null. Sent rows use it as their key in
	 * mCachedContactIds, so with null they never hit the cache.
	 */
	private String mPhoneNumber;
	
	/** Key is phone number, value is contact id */
	private Map<String, Integer> mCachedContactIds = Collections.synchronizedMap(new HashMap<String, Integer>());
	
	/** Key is contact id, value is the name or, if there is none, the address */
	private Map<Integer, String> mCachedAddresses = Collections.synchronizedMap(new HashMap<Integer, String>());
	
	/** Key is position in list, value is ViewHolder **/
	private HashMap<Integer, ViewHolder> mCachedViewHolders = new HashMap<Integer, ViewHolder>();
	
	/*
	 * Allows you to click the media of an MMS entry and have the phone open
	 * the corresponding file in the appropriate app.
	 */
	private View.OnClickListener messageMediaImageViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is set by MediaFetcherTask only when the holder still shows the row the task
            // was started for. Before that, the tag is null and the tap does nothing.
            ViewHolder viewHolder = (ViewHolder) v.getTag();

            // A part without a file path leaves data null, and then the tap is ignored.
            if (viewHolder != null && viewHolder.data != null) {
                // File name has a period in it, probably has an extension, so
                // try to open it.
                File file = new File(viewHolder.data);

                if (file.getName().contains(".")) {
                    openFile(file, viewHolder.contentType);
                } else {
                    // setData below replaces the URI given here, so the intent opens the MMS part
                    // URI built from partId.
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                    Uri partURI = Uri.parse("content://mms/part/" + viewHolder.partId);
                   
                    i.setData(partURI);
                    mActivity.startActivity(i);
                }
            }
        }
    };
    
    public ConversationThreadCursorAdapter(Context context, int viewType, Cursor c, String[] from,
			int[] to, int flags) {
		super(context, viewType, c, from, to, flags);
		// The context must be a MessengerFragmentActivity; any other context throws at this cast.
		this.mActivity = (MessengerFragmentActivity) context;
		mActionBar = mActivity.getActionBar();
		TelephonyManager tm = ((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE));
		mPhoneNumber = tm.getLine1Number();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder viewHolder = null;
	    View view = null;
	    
		// Besides returning the type, this call moves mCursor to position, and every column read
		// below depends on that move.
		int messagingServiceType = getItemViewType(position);
		String messageAddress = mCursor.getString(mCursor.getColumnIndex("address"));
		String messageBody = mCursor.getString(mCursor.getColumnIndex("body"));
		String messageDate = mCursor.getString(mCursor.getColumnIndex("date"));
		String messageId = mCursor.getString(mCursor.getColumnIndex("_id"));
		String messageType = mCursor.getString(mCursor.getColumnIndex("ct_t"));
		String messageIsRead = mCursor.getString(mCursor.getColumnIndex("read"));		
		Message message = new Message();
		message.setAddress(messageAddress);
		message.setBody(messageBody);
		message.setDate(messageDate);
		message.setId(messageId);
		message.setType(messageType);
		message.setIsRead(messageIsRead);
		// A fresh holder carries the service type and position into setupViewHolder. When a
		// recycled view is reused, its tagged holder replaces this one and takes this position.
		viewHolder = new ViewHolder();
		viewHolder.messagingServiceType = messagingServiceType;
		viewHolder.position = position;
		
		// For SMS: the inbox is drawn as received, every other box (sent, draft, outbox, failed,
		// queued) as sent
		if (messagingServiceType >= MESSAGE_TYPE_INBOX && messagingServiceType <= MESSAGE_TYPE_QUEUED) {
		    // The list only recycles a view of the same view type, so an inbox row reuses only an
		    // inbox bubble and the tagged holder's messagingServiceType already matches.
		    if (convertView == null) {
		        if (messagingServiceType == MESSAGE_TYPE_INBOX) {
                    convertView = mLayoutInflater.inflate(R.layout.sms_received_entry, null);
                } else {
                    convertView = mLayoutInflater.inflate(R.layout.sms_sent_entry, null);
                }
		        viewHolder = setupViewHolder(convertView, viewHolder);
	            convertView.setTag(viewHolder);
	        } else {
	            viewHolder = (ViewHolder) convertView.getTag();
	            viewHolder.position = position;
	            // The old contact photo is cleared before the async reload, so a recycled row
	            // never shows the previous row's contact.
	            viewHolder.contactRoundedImageView.setImageDrawable(mDefaultPicDrawable);
	            if (viewHolder.addressFetcherTask != null) {
                    // After cancel, onPostExecute is skipped. A doInBackground that has already
                    // started still runs its lookup and writes the caches.
                    viewHolder.addressFetcherTask.cancel(true);
                }
	        }
		    loadSMS(viewHolder, message, position);
		    view = convertView;
	    } else if (messagingServiceType == MESSAGE_TYPE_ALL) { // For MMS
		    // Gather additional information (since it's MMS)
	        Uri.Builder builder = Uri.parse("content://mms").buildUpon();
			builder.appendPath(messageId).appendPath("addr");
			Cursor c = mContext.getContentResolver().query(builder.build(), 
					new String[] { "*" }, null, null, null);
			
			TelephonyManager tm = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
			// getLine1Number may return null, and TextUtils.equals handles that without throwing.
			String phoneNumber = tm.getLine1Number();

			if (c != null) {
				int type = MESSAGE_TYPE_ALL;
				// Rows whose address is the placeholder token are skipped. The first other
				// non-null address fixes type, and moveToLast ends the loop. With no usable row,
				// type stays MESSAGE_TYPE_ALL.
				while (c.moveToNext()) {
					messageAddress = c.getString(c.getColumnIndex("address"));
					if (messageAddress != null) {
						message.setAddress(messageAddress);

						if (!messageAddress.equals("insert-address-token")) {
							type = c.getInt(c.getColumnIndex("type"));
							c.moveToLast();
						}
					}
				}
				c.close();
				
				// Type RECIPIENT with an address other than the device number gives a received
				// row. The device's own number, or no usable addr row (type 0), gives a sent row.
				if (type == RECIPIENT && !TextUtils.equals(phoneNumber, messageAddress)) {
					// Received message
					viewHolder.mmsType = RECIPIENT;
				} else {
					// Sent message
					viewHolder.mmsType = SENDER;
				}
				if (viewHolder.mmsType == RECIPIENT || viewHolder.mmsType == SENDER) {
				    // A recycled row drawn for the other direction has the other bubble layout, so
				    // it is not reused.
				    if (convertView == null || ((ViewHolder) convertView.getTag()).mmsType != viewHolder.mmsType) {
				        if (viewHolder.mmsType == RECIPIENT) {
				            convertView = mLayoutInflater.inflate(R.layout.mms_received_entry, null);
	    				} else {
	    					convertView = mLayoutInflater.inflate(R.layout.mms_sent_entry, null);
	    				}
				        viewHolder = setupViewHolder(convertView, viewHolder);
	    	            convertView.setTag(viewHolder);
		    		} else {
		    		    // The recycled holder has the same mmsType, because the check above
		    		    // inflates a new view otherwise. Only its position is updated.
		    		    viewHolder = (ViewHolder) convertView.getTag();
		    		    viewHolder.position = position;
		    		}
				    // ct_t must equal one of the multipart content types in the string resources
				    // for the row to be drawn.
				    if (messageType != null && isMMS(messageType)) {
		    			loadMMS(viewHolder, message, position);
		    		} else {
		    			Toast.makeText(mActivity, "messageType is null", Toast.LENGTH_SHORT).show();
		    		}
				    view = convertView;
				} else {
					Toast.makeText(mActivity, "type is invalid", Toast.LENGTH_SHORT).show();
				}
			} else {
				Log.d(DEBUG_TAG, "Cursor c is null");
			}
		} else {
			Toast.makeText(mActivity, "messagingServiceType is invalid", Toast.LENGTH_SHORT).show();
		}
		// When a branch above fails, the method returns null.
		return view;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the seven MESSAGE_TYPE values 0 to 6 that getItemViewType can return; for
		// example, queued rows use index 6.
		return 7;
	}

	@Override
	public int getItemViewType(int position) {
		// Stays -1 when the adapter has no cursor.
		int type = -1;
		mCursor = getCursor();
		if (mCursor != null) {
			mCursor.moveToPosition(position);
			type = mCursor.getInt(mCursor.getColumnIndex("type"));
		}
		return type;
	}
	
	private ViewHolder bindUIElements(View convertView, ViewHolder viewHolder) {
	    viewHolder.messageEntry = (RelativeLayout) convertView.findViewById(R.id.message_entry);
	    // Only MMS layouts have a media view, so SMS holders leave messageMediaImageView null, and
	    // setUpListeners checks the same type before using it.
	    if (viewHolder.messagingServiceType == MESSAGE_TYPE_ALL) {
            viewHolder.messageMediaImageView = (ImageView) convertView.findViewById(R.id.message_media);
        }
        viewHolder.messageBodyTextView = (TextView) convertView.findViewById(R.id.message_body);
        viewHolder.messageDateTextView = (TextView) convertView.findViewById(R.id.message_date);
        viewHolder.contactRoundedImageView = (RoundedImageView) convertView.findViewById(R.id.contact_pic);
	    
	    return viewHolder;
	}
	
	private ViewHolder setUpListeners(ViewHolder viewHolder) {
	    if (viewHolder.messagingServiceType == MESSAGE_TYPE_ALL) {
            viewHolder.messageMediaImageView.setOnClickListener(messageMediaImageViewOnClickListener);
        }
	    return viewHolder;
	}
		
	private ViewHolder loadMMS(ViewHolder viewHolder, Message message, int position) {
		String isRead = message.getIsRead();
		String id = message.getId();
 		String body = message.getBody();
		String address = message.getAddress();
		String date = message.getDate();
		// Set message as "read"
		if (isRead.equals("0")) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("read", true);
            mContentResolver.update(Uri.parse("content://mms/"), contentValues, "_id=" + id, null);
        }
		
		// Display body
		if (body != null) {
            viewHolder.messageBodyTextView.setText(body);
            viewHolder.messageBodyTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.messageBodyTextView.setVisibility(View.GONE);
        }
			
		// Display picture
		if (mCachedViewHolders.get(position) != null) {
		    loadMedia(mCachedViewHolders.get(position));
		} else {
		    // The task is kept on the holder together with the position, so its result can be
		    // dropped if the row is rebound.
		    viewHolder.mediaFetcherTask = new MediaFetcherTask(viewHolder, position);
		    viewHolder.mediaFetcherTask.execute(id);
		}
			
		// Set contact picture and maybe even the action bar title		
		setMMSContactPicAndActionBarTitle(viewHolder, position, address);
			
		// Format and set the date
		date = convertEpochDate(date);
		viewHolder.messageDateTextView.setText(date);
		
		return viewHolder;
	}
	
	private ViewHolder loadSMS(ViewHolder viewHolder, Message message, int position) {
		String isRead = message.getIsRead();
		String id = message.getId();
		String body = message.getBody();
		String address = message.getAddress();
		String date = message.getDate();
		
		// Set message as "read"
		if (isRead.equals("0")) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("read", true);
            // Same read update as for MMS, but against the SMS provider.
            mContentResolver.update(Uri.parse("content://sms/"), contentValues, "_id=" + id, null);
        }
		
		// Display body
		viewHolder.messageBodyTextView.setText(body);
				
		// Format and set the date
		date = convertEpochDate(date);
		viewHolder.messageDateTextView.setText(date);
		
		// Set contact picture and maybe even the action bar title
		setSMSContactPicAndActionBarTitle(viewHolder, position, address);
			
		return viewHolder;
	}
	
	private ViewHolder setupViewHolder(View convertView, ViewHolder viewHolder) {
	    viewHolder = bindUIElements(convertView, viewHolder);
        viewHolder = setUpListeners(viewHolder);
	    return viewHolder;
	}

	/* for sms */
	private void setSMSContactPicAndActionBarTitle(ViewHolder viewHolder, int position, String address) {
	    // Only sent and inbox rows look up a contact. Draft, outbox, failed and queued rows keep
	    // the default picture.
	    if (viewHolder.messagingServiceType == MESSAGE_TYPE_SENT) {
            if (mCachedContactIds.get(mPhoneNumber) != null) {
                int contactId = mCachedContactIds.get(mPhoneNumber);
                Uri uri = getContactUri(contactId);
                Picasso.with(mContext).load(uri).placeholder(R.drawable.ic_contact_picture).into((Target) viewHolder.contactRoundedImageView);
            } else {
                // The address is passed along, but for sent rows the task looks up mPhoneNumber
                // instead.
                viewHolder.addressFetcherTask = new AddressFetcherTask(viewHolder, position);
                viewHolder.addressFetcherTask.execute(address);
            }
	    } else if (viewHolder.messagingServiceType == MESSAGE_TYPE_INBOX) {
	        // Both caches must hold an entry, because the title needs the name stored for the
	        // contact id. A miss in either one starts a lookup.
	        if (mCachedContactIds.get(address) != null && mCachedAddresses.get(mCachedContactIds.get(address)) != null) {
                int contactId = mCachedContactIds.get(address);
                Uri uri = getContactUri(contactId);
                Picasso.with(mContext).load(uri)
                    .placeholder(R.drawable.ic_contact_picture)
                    .into((Target) viewHolder.contactRoundedImageView);
                String name = mCachedAddresses.get(contactId);
                // The action bar title is set from every received row that is bound, so the last
                // one bound sets it.
                mActionBar.setTitle(name);
            } else {
                viewHolder.addressFetcherTask = new AddressFetcherTask(viewHolder, position);
                viewHolder.addressFetcherTask.execute(address);
            }
	    }
	}
	
	/* for mms */
	private void setMMSContactPicAndActionBarTitle(ViewHolder viewHolder, int position, String address) {
	    // Same logic as the SMS version, with the direction taken from mmsType because MMS rows
	    // share MESSAGE_TYPE_ALL.
	    if (viewHolder.mmsType == SENDER) {
            if (mCachedContactIds.get(mPhoneNumber) != null) {
                int contactId = mCachedContactIds.get(mPhoneNumber);
                Uri uri = getContactUri(contactId);
                Picasso.with(mContext).load(uri).placeholder(R.drawable.ic_contact_picture).into((Target) viewHolder.contactRoundedImageView);
            } else {
                viewHolder.addressFetcherTask = new AddressFetcherTask(viewHolder, position);
                viewHolder.addressFetcherTask.execute(address);
            }
	    } else if (viewHolder.mmsType == RECIPIENT) {
	        if (mCachedContactIds.get(address) != null && mCachedAddresses.get(mCachedContactIds.get(address)) != null) {
                int contactId = mCachedContactIds.get(address);
                Uri uri = getContactUri(contactId);
                Picasso.with(mContext).load(uri)
                    .placeholder(R.drawable.ic_contact_picture)
                    .into((Target) viewHolder.contactRoundedImageView);
                String name = mCachedAddresses.get(contactId);
                mActionBar.setTitle(name);
            } else {
                viewHolder.addressFetcherTask = new AddressFetcherTask(viewHolder, position);
                viewHolder.addressFetcherTask.execute(address);
            }
	    }
	}

	private void loadMedia(ViewHolder viewHolder) {
		// Text from a text part replaces the body set earlier in loadMMS.
		if (!TextUtils.isEmpty(viewHolder.text)) {
            viewHolder.messageBodyTextView.setText(viewHolder.text);
            viewHolder.messageBodyTextView.setVisibility(View.VISIBLE);
        }
		String contentType = viewHolder.contentType;
	
		// contentType is set only for image, video or audio parts, so a message without such a
		// part hides the media view.
		if (contentType != null) {
            viewHolder.messageMediaImageView.setVisibility(View.VISIBLE);
            if (isImage(contentType)) {
                Picasso.with(mContext)
                    .load(getMMSImageUri(viewHolder.partId))
                    .into(viewHolder.messageMediaImageView);
            } else if (isVideo(contentType)) {
                // The thumbnail is built from the part's file path. When it can't be made, a
                // generic video icon is shown instead.
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(viewHolder.data,
                        MediaStore.Video.Thumbnails.MINI_KIND);
                if (thumbnail != null) {
                    viewHolder.messageMediaImageView.setImageBitmap(thumbnail);
                } else {
                    Picasso.with(mContext)
                        .load(R.drawable.ic_video)
                        .into(viewHolder.messageMediaImageView);
                }
            } else if (isAudio(contentType)) {
                Picasso.with(mContext)
                    .load(getMMSVideoUri(Uri.parse(viewHolder.data)))
                    .placeholder(R.drawable.ic_music)
                    .into(viewHolder.messageMediaImageView);
            }
		} else {
            viewHolder.messageMediaImageView.setVisibility(View.GONE);
        }
	}

	private void openFile(File file, String contentType) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Log.d(DEBUG_TAG, "openFile() : contentType - " + contentType);
        // A file URI is passed with the part's MIME type, so the system picks an app registered
        // for that type.
        Uri data = Uri.fromFile(file);
        Log.d(DEBUG_TAG, "openFile() : data - " + data.toString());
        intent.setDataAndType(data, contentType);
        mContext.startActivity(intent);
    }
	
	private boolean isImage(String contentType) {
		// Exact, case-sensitive comparison with the MIME strings kept in the string resources.
		return contentType.equals(mActivity.getString(R.string.image_jpeg)) ||
				contentType.equals(mActivity.getString(R.string.image_bmp)) ||
				contentType.equals(mActivity.getString(R.string.image_gif)) ||
				contentType.equals(mActivity.getString(R.string.image_jpg)) ||
				contentType.equals(mActivity.getString(R.string.image_png));
	}
	
	private boolean isAnimatedImage(String contentType) {
		return contentType.equals(mActivity.getString(R.string.image_gif));
	}
	
	private boolean isText(String contentType) {
		return contentType.equals("text/plain");
	}
	
	private boolean isAudio(String contentType) {
		// Only this one type counts as audio.
		return contentType.equals("application/ogg");
	}
	
	private boolean isVideo(String contentType) {
		// Only this one type counts as video, so a video/mp4 part sets nothing in MediaFetcherTask
		// and its row shows no media.
		return contentType.equals("video/3gpp");
	}
	
	/**
	 * Checks the ct_t value of a conversation row, not the type of a part.
	 */
	private boolean isMMS(String type) {
		return type.equals(mActivity.getString(R.string.multipart_related)) ||
				type.equals(mActivity.getString(R.string.multipart_mixed));
	}
	
	/*
	 * ViewHolder design pattern
	 */
	private class ViewHolder {
	    RelativeLayout messageEntry;
	    ImageView messageMediaImageView;
		TextView messageBodyTextView;
		TextView messageDateTextView;
		RoundedImageView contactRoundedImageView;
		/**
		 * The row's MESSAGE_TYPE value, fixed when the view is inflated and matching on reuse
		 * through view-type recycling.
		 */
		int messagingServiceType;
		/**
		 * Set only for MMS rows, to RECIPIENT or SENDER. SMS holders keep 0.
		 */
		int mmsType;
		/**
		 * The row this holder currently shows. The tasks compare it with the position they were
		 * started for.
		 */
		int position;
		/**
		 * Id, MIME type and file path of the last image, video or audio part found by
		 * MediaFetcherTask.
		 */
		String partId;
		String contentType;
		String data;
		/**
		 * Text of the last text part, drawn over the message body.
		 */
		String text;
		MediaFetcherTask mediaFetcherTask; //For MMS
		AddressFetcherTask addressFetcherTask; //Looks up the contact
	}
	
	/**
	 * Resolves the contact id for a row on a background thread, fills mCachedContactIds and, for
	 * received rows, mCachedAddresses, then shows the photo and title if the row hasn't been
	 * rebound.
	 */
	private class AddressFetcherTask extends AsyncTask<String, Void, Integer> {
		private String mAddress;
		private ViewHolder mViewHolder;
		private int mPosition;
		
		public AddressFetcherTask(ViewHolder viewHolder, int position) {
			mViewHolder = viewHolder;
			mPosition = position;
		}
		
		@Override
		protected Integer doInBackground(String... address) {
		    // Returns null if cancelled before it starts, and -1 when neither direction matches or
		    // the device number is null.
		    Integer contactId = null;
			if (!isCancelled()) {
    			contactId = -1;
    			// An MMS row's service type is MESSAGE_TYPE_ALL; its direction is its mmsType.
    			if (mViewHolder.messagingServiceType == MESSAGE_TYPE_SENT || mViewHolder.mmsType == SENDER) {
    				if (mPhoneNumber != null) {
    					// The lookup is keyed by the device's own number, so every sent row shares
    					// one cache entry.
    					contactId = ContactsUtils.getContactId(mContext, mPhoneNumber, "address");
    					// Add mapping for later use
    					mCachedContactIds.put(mPhoneNumber, contactId);
    				}
    			} else if (mViewHolder.messagingServiceType == MESSAGE_TYPE_INBOX || mViewHolder.mmsType == RECIPIENT) {
    				// Only the first argument is used; the callers pass exactly one address.
    				mAddress = address[0];
    				
    				if (address != null) {
    					// Get contactId of recipient
    					contactId = ContactsUtils.getContactId(mContext, mAddress, "address");
    				}
    				// Add mapping for later use
    				mCachedContactIds.put(mAddress, contactId);
    				
    				// Stores the name, or the raw address when the name is empty, so the next
    				// received row from this address hits the cache. Addresses that resolve to the
    				// same id share one entry, and the later put wins.
    				String name = ContactsUtils.getName(mContext, contactId);
    				if (name != null && name.length() > 0) {
    					mCachedAddresses.put(contactId, name);
    				} else {
    					mCachedAddresses.put(contactId, mAddress);
    				}
    			}
			}
			// This value reaches onPostExecute as result.
			return contactId;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (!isCancelled()) {
				// See if we're displaying the correct message
				if (mViewHolder.position == mPosition) {	
					Uri uri = getContactUri(result);
					Picasso.with(mContext).load(uri)
						.placeholder(R.drawable.ic_contact_picture)
						.into((Target) mViewHolder.contactRoundedImageView);
					
					// For sent rows this entry exists only if a received row cached a name under
					// the same id.
					if (mCachedAddresses.get(result) != null) {
						String text = mCachedAddresses.get(result);
						mActionBar.setTitle(text);
					}
				}
			}
		}
	}
	
	/**
	 * Reads the parts of one MMS message on a background thread into the holder's text and media
	 * fields, then draws them if the holder still shows the same position.
	 */
	private class MediaFetcherTask extends AsyncTask<String, Void, Void> {
		private ViewHolder mViewHolder;
		private int mPosition;
		public MediaFetcherTask(ViewHolder viewHolder, int position) {
			mViewHolder = viewHolder;
			mPosition = position;
		}
		
		@Override
		protected Void doInBackground(String... messageId) {
		    if(!isCancelled()) {
    			Uri uri = Uri.parse("content://mms/part");
    			String[] projection = { "*" };
    			// Parts belong to a message through their mid column. For message 42 the filter is
    			// "mid = 42".
    			String selection = "mid = " + messageId[0];
    			
    			// A reused holder drops the media of the message it showed before
    			mViewHolder.text = null;
    			mViewHolder.contentType = null;
    			mViewHolder.partId = null;
    			mViewHolder.data = null;
    			// Get the parts of the mms message id
    			Cursor cursor = mContentResolver.query(uri, projection, selection, null, null);
    			if (cursor != null) {
    				while (cursor.moveToNext()) {
    					String _id = cursor.getString(cursor.getColumnIndex("_id"));
						String contentType = cursor.getString(cursor.getColumnIndex("ct"));
						String _data = cursor.getString(cursor.getColumnIndex("_data"));
						String text = cursor.getString(cursor.getColumnIndex("text"));
						
						// A text part stored in a file has its text read through getMmsText.
						// Otherwise the text column is used, and a later text part overwrites an
						// earlier one.
						if (isText(contentType)) {
							if (_data != null) {
								text = getMmsText(_id);
							}
							mViewHolder.text = text;
						} else if (isImage(contentType) || isVideo(contentType) || isAudio(contentType)) {
							// A later media part overwrites an earlier one, so only the last
							// image, video or audio part is shown.
							mViewHolder.contentType = contentType;
							mViewHolder.partId = _id;
							mViewHolder.data = _data;
						}
    				}
    				cursor.close();
    			}
		    }
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void v) {
			if (!isCancelled()) {
				// See if we're displaying the correct message
				if (mViewHolder.position == mPosition) {
					// Used by the click listener to open the media
					mViewHolder.messageMediaImageView.setTag(mViewHolder);
					loadMedia(mViewHolder);
				}
			}
	    }
    }
}
