/*
 * Shows coupons near a latitude and longitude passed in the launching intent. loadCoupons reads
 * the coordinates from the static launchIntent, which onCreate sets and onNewIntent replaces. It
 * asks CouponCache for nearby coupons and builds a row for each one not yet expired, removing
 * expired ones from the cache; if the cache returns none, it toasts and finishes. Each row's views
 * carry their coupon as a tag so listeners can open its link, dial, map, navigate or share it, and
 * photos are decoded on background tasks. Sharing first writes the photo bytes to a file in the
 * external cache off the main thread, then offers a chooser with one targeted intent per app.
 */
package com.norbetix.idid;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import unnamed.CouponCache;
import unnamed.ScoredCoupon;
import unnamed.TipPreferences;
import unnamed.IdidHelper;

public class ListCouponsActivity extends iDidBaseActivity
{
	private static final String TAG = ListCouponsActivity.class.getSimpleName();
	
	/**
	 * Static, so it outlives a single instance. onDestroy dismisses it only when this instance
	 * owns it, and maybeShowTip checks it so a second tip never opens while one is showing.
	 */
	private static Dialog tipDialog = null;
	
	/**
	 * Static; loadCoupons reads its coordinates, and while it is null loadCoupons does nothing.
	 */
	private static Intent launchIntent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.coupons_list);
		
		launchIntent = getIntent();
		
		loadCoupons();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		// This replaces the stored intent and rebuilds the list for it.
		launchIntent = intent;
		
		loadCoupons();
	}
	
	@Override
	protected void onDestroy()
	{
		// The owner check keeps an older instance being destroyed from closing a tip that a newer
		// instance is showing.
		if(tipDialog != null && tipDialog.getOwnerActivity() == this)
		{
			tipDialog.dismiss();
			tipDialog = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_idid, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	private void loadCoupons()
	{
		if(launchIntent != null)
		{
			ImageView viewCouponsLogo = (ImageView) findViewById(R.id.imageCouponsLogo);
				viewCouponsLogo.setEnabled(true);
				viewCouponsLogo.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						IdidHelper.openUri(ListCouponsActivity.this, "http://www.8coupons.com");
					}
				});
			
			ViewGroup layoutCouponsList = (ViewGroup) findViewById(R.id.layoutCouponsList);
			
			// The old rows are cleared so a list rebuilt from onNewIntent replaces rather than
			// extends the previous one.
			layoutCouponsList.removeAllViews();
			
			// Missing extras default to 0.0, so an intent with only keyLatitude 40.0 searches
			// around 40.0, 0.0.
			Location curReportLocation = new Location((String) null);
			curReportLocation.setLatitude(launchIntent.getDoubleExtra("keyLatitude", 0.));
			curReportLocation.setLongitude(launchIntent.getDoubleExtra("keyLongitude", 0.));
			curReportLocation.setAltitude(0.);
			
			List<ScoredCoupon> coupons = CouponCache.findNearby(curReportLocation);
			if(coupons.size() > 0)
			{
				for(ScoredCoupon scoredCoupon : coupons)
				{
					// createCouponRow returns null for expired coupons, and those are skipped.
					View couponRow = createCouponRow(scoredCoupon.coupon);
					if(couponRow != null)
					{
						layoutCouponsList.addView(couponRow);
					}
				}
				
				// The tip is considered only when the cache returned coupons.
				maybeShowTip();
			}
			else
			{
				Toast.makeText(this, R.string.errorNoCoupons, Toast.LENGTH_LONG).show();
				
				// The toast is shown before finishing, so the user is told why the screen closed.
				finish();
			}
		}
	}
	
	/**
	 * Returns null for a coupon whose expiration is at or before now, and removes it from
	 * CouponCache. A null expiration counts as never expiring; for example, an expiry of yesterday
	 * yields null plus a cache removal.
	 */
	@SuppressLint("SimpleDateFormat")
	private View createCouponRow(Coupon coupon)
	{
		ViewGroup row = null;
		
		Date couponExpirationDate = coupon.getExpirationDate();
		if(couponExpirationDate == null || couponExpirationDate.after(Calendar.getInstance().getTime()))
		{
			row = (ViewGroup) getLayoutInflater().inflate(R.layout.coupon_row, null);
			
			ImageView imageCouponPhoto = (ImageView) row.findViewById(R.id.imagePhotoThumb);
			imageCouponPhoto.setEnabled(true);
			// The title, store name and photo all carry the coupon as a tag, so one listener shape
			// can read the coupon from whichever view was tapped.
			imageCouponPhoto.setTag(coupon);
			imageCouponPhoto.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					IdidHelper.openUri(ListCouponsActivity.this, ((Coupon) v.getTag()).getUriAsString());
				}
			});
			// loadCouponImage sets the same tag again and compares it when decoding finishes.
			loadCouponImage(imageCouponPhoto, coupon);
			
			TextView textDealTitle = (TextView) row.findViewById(R.id.textDealTitle);
			textDealTitle.setTag(coupon);
			textDealTitle.setEnabled(true);
			textDealTitle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					IdidHelper.openUri(ListCouponsActivity.this, ((Coupon) v.getTag()).getUriAsString());
				}
			});
			textDealTitle.setText(coupon.getTitle());
			
			TextView textStoreName = (TextView) row.findViewById(R.id.textDealStoreName);
			textStoreName.setTag(coupon);
			textStoreName.setEnabled(true);
			textStoreName.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					IdidHelper.openUri(ListCouponsActivity.this, ((Coupon) v.getTag()).getUriAsString());
				}
			});
			// A missing store name is shown as an empty label rather than hidden.
			textStoreName.setText(coupon.getName() != null ? coupon.getName() : "");
			
			TextView textDealExpires = (TextView) row.findViewById(R.id.textDealExpires);
			TextView textDealExpiryDate = (TextView) row.findViewById(R.id.textDealExpiryDate);
			Date expiryDate = coupon.getExpirationDate();
			if(expiryDate != null)
			{
				textDealExpires.setVisibility(View.VISIBLE);
				textDealExpiryDate.setVisibility(View.VISIBLE);
				
				// Only month and day are shown, using the default time zone; for example, an
				// expiry on March 5 shows "03/05".
				textDealExpiryDate.setText(new SimpleDateFormat("MM/dd").format(expiryDate));
			}
			else
			{
				textDealExpires.setVisibility(View.GONE);
				textDealExpiryDate.setVisibility(View.GONE);
			}
			
			TextView textDealOriginalPrice = (TextView) row.findViewById(R.id.textDealOriginalPrice);
			if(coupon.getOriginalPrice() != null && ! coupon.getOriginalPrice().isEmpty())
			{
				textDealOriginalPrice.setVisibility(View.VISIBLE);
				textDealOriginalPrice.setText(coupon.getOriginalPrice());
				// The strike-through flag is OR-ed in so any paint flags already set on the view
				// are kept.
				textDealOriginalPrice.setPaintFlags(textDealOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			else
			{
				textDealOriginalPrice.setVisibility(View.GONE);
			}
			
			TextView textDealPrice = (TextView) row.findViewById(R.id.textDealPrice);
			if(coupon.getDealPrice() != null && ! coupon.getDealPrice().isEmpty())
			{
				textDealPrice.setVisibility(View.VISIBLE);
				textDealPrice.setText(coupon.getDealPrice());
			}
			else
			{
				textDealPrice.setVisibility(View.GONE);
			}
			
			Button buttonCall = (Button) row.findViewById(R.id.buttonCall);
			if(coupon.getPhoneNumber() != null && ! coupon.getPhoneNumber().isEmpty())
			{
				buttonCall.setVisibility(View.VISIBLE);
				buttonCall.setEnabled(true);
				buttonCall.setTag(coupon);
				buttonCall.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						IdidHelper.dialPhone(ListCouponsActivity.this, ((Coupon) v.getTag()).getPhoneNumber());
					}
				});
			}
			else
			{
				buttonCall.setVisibility(View.GONE);
				buttonCall.setEnabled(false);
			}
			
			Button buttonMap = (Button) row.findViewById(R.id.buttonMap);
			// The map, drive and visit buttons all depend only on the coupon having a location,
			// even though visit opens the coupon's URI.
			if(coupon.getLocation() != null)
			{
				buttonMap.setVisibility(View.VISIBLE);
				buttonMap.setEnabled(true);
				buttonMap.setTag(coupon);
				buttonMap.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						IdidHelper.openCouponMap(ListCouponsActivity.this, (Coupon) v.getTag());
					}
				});
			}
			else
			{
				buttonMap.setVisibility(View.GONE);
				buttonMap.setEnabled(false);
			}
			
			Button buttonDrive = (Button) row.findViewById(R.id.buttonDrive);
			if(coupon.getLocation() != null)
			{
				buttonDrive.setVisibility(View.VISIBLE);
				buttonDrive.setEnabled(true);
				buttonDrive.setTag(coupon);
				buttonDrive.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						IdidHelper.navigateToLocation(ListCouponsActivity.this, ((Coupon) v.getTag()).getLocation());
					}
				});
			}
			else
			{
				buttonDrive.setVisibility(View.GONE);
				buttonDrive.setEnabled(false);
			}
			
			// The share and Facebook buttons are always shown, with no condition.
			Button buttonShare = (Button) row.findViewById(R.id.buttonShare);
			buttonShare.setTag(coupon);
			buttonShare.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					shareCoupon((Coupon) v.getTag());
				}
			});
			
			Button buttonFacebook = (Button) row.findViewById(R.id.buttonFacebook);
			buttonFacebook.setTag(coupon);
			buttonFacebook.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					IdidHelper.shareCouponOnFacebook(ListCouponsActivity.this, (Coupon) v.getTag());
				}
			});
			
			Button buttonVisit = (Button) row.findViewById(R.id.buttonVisit);
			if(coupon.getLocation() != null)
			{
				buttonVisit.setVisibility(View.VISIBLE);
				buttonVisit.setEnabled(true);
				buttonVisit.setTag(coupon);
				buttonVisit.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						IdidHelper.openUri(ListCouponsActivity.this, ((Coupon) v.getTag()).getUriAsString());
					}
				});
			}
			else
			{
				buttonVisit.setVisibility(View.GONE);
				buttonVisit.setEnabled(false);
			}
			
			TextView textDealInfo = (TextView) row.findViewById(R.id.textDealInfo);
			if(coupon.getInfo() != null && ! coupon.getInfo().isEmpty())
			{
				textDealInfo.setVisibility(View.VISIBLE);
				textDealInfo.setText(coupon.getInfo());
			}
			else
			{
				textDealInfo.setVisibility(View.GONE);
			}
		}
		else
		{
			CouponCache.removeCoupon(coupon);
		}
		
		return row;
	}
	
	private void shareCoupon(final Coupon coupon)
	{
		// File I/O runs off the main thread, and the file, or null, goes to onShareFileReady on
		// the UI thread.
		new AsyncTask<Void, Void, File>()
		{
			@Override
			protected File doInBackground(Void... params)
			{
				return buildShareFile(params);
			}
            
			@Override
            protected void onPostExecute(File imageFile) 
            {
				onShareFileReady(imageFile);
            }


			protected File buildShareFile(Void... params)
			{
				File imageFile = null;
				
				try
                {
					File appExternalCache = getExternalCacheDir();
					String couponPhotoUri = coupon.getImageUriAsString();
					if(appExternalCache != null && couponPhotoUri != null && ! couponPhotoUri.isEmpty() && coupon.getPhotoBuffer() != null)
					{
						String lowerCasePhotoUri = couponPhotoUri.toLowerCase();
						// The extension comes from a substring test on the lowercased URI. For
						// example, ".../Deal.JPEG?x=1" gives couponImage.jpg and anything without
						// "jpg" or "jpeg" gives .png; the bytes are written unchanged.
						boolean isJpegImage = lowerCasePhotoUri.contains("jpg") || lowerCasePhotoUri.contains("jpeg");
						String photoName = isJpegImage ? "couponImage.jpg" : "couponImage.png";
							
						imageFile = new File(appExternalCache, photoName);
						// The names are fixed, so each share overwrites the file from the previous
						// share.
						if(imageFile.exists())
						{
							imageFile.delete();
						}
						BufferedOutputStream bof = new BufferedOutputStream(new FileOutputStream(imageFile));
						// The finally block closes the stream even when write throws; that
						// IOException then makes the method return null.
						try
						{
							bof.write(coupon.getPhotoBuffer());
						}
						finally
						{
							bof.close();
						}
					}
                } 
                catch(IOException e)
                {
	                e.printStackTrace();
	                imageFile = null;
                }
				
				// Null when there is no external cache, no image URI, no photo bytes or the file
				// cannot be written. The share then falls back to text only.
				return imageFile;
			}
			
			protected void onShareFileReady(File imageFile)
			{
				super.onPostExecute(imageFile);
				
				sendShareIntent(coupon, imageFile);
			}
		}.execute();
	}

	private void sendShareIntent(Coupon coupon, File imageFile)
	{
		Intent shareIntent = new Intent();
		
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, coupon.getTitle());
		
		if(imageFile != null)
		{
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.setType("image/*");
			
			ArrayList<Uri> imageUris = new ArrayList<Uri>(1);
			imageUris.add(Uri.fromFile(imageFile));
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
		}
		else
		{
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("text/html");
		}
		
		// The body is built as HTML: the first text part, a link to the coupon titled with its
		// title, the second text part, then a link to the app's website labeled with the app name.
		StringBuilder emailBody = new StringBuilder();
		emailBody.append(getString(R.string.textShareCouponPart1));
		emailBody.append("<a href=\"");
		emailBody.append(coupon.getUriAsString());
		emailBody.append("\">");
		emailBody.append(coupon.getTitle());
		emailBody.append("</a>");
		emailBody.append(getString(R.string.textShareCouponPart2));
		emailBody.append("<a href=\"");
		emailBody.append(getString(R.string.urliDidIncWebsite));
		emailBody.append("\">");
		emailBody.append(getString(R.string.app_name));
		emailBody.append("</a>");
		emailBody.append(".");
		
		try
		{
			shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody.toString()));
			
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			// Apps that can handle the base intent are listed, and each gets its own explicit copy
			// with subject, stream and, per app, text.
			List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
			Intent targetedShare;
			for(ResolveInfo resolveInfo : resInfo)
			{
				targetedShare = new Intent(shareIntent.getAction());
				targetedShare.setType(shareIntent.getType());
				
				targetedShare.putExtra(Intent.EXTRA_SUBJECT, shareIntent.getStringExtra(Intent.EXTRA_SUBJECT));
				// With no image file the base intent has no stream list, so each copy gets a null
				// stream.
				targetedShare.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
				
				// Don't add text when sharing to Facebook
				if(! resolveInfo.activityInfo.packageName.contains("com.facebook.katana"))
				{
					targetedShare.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody.toString()));
				}
				
				targetedShare.setPackage(resolveInfo.activityInfo.packageName);
				
				targetedShareIntents.add(targetedShare);
			}
			
			// The last targeted intent becomes the chooser's main intent and the rest are offered
			// as initial intents. With no matching app, remove(-1) throws and the catch below
			// leaves nothing shown.
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), getString(R.string.textShareCoupon));
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));
			
			startActivity(chooserIntent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void loadCouponImage(final ImageView imageCouponPhoto, final Coupon coupon)
	{
		// Without photo bytes no task starts and the view keeps whatever image the layout gives
		// it.
		imageCouponPhoto.setTag(coupon);
		
		if(coupon.getPhotoBuffer() != null)
		{
			new AsyncTask<Void, Void, Drawable>()
			{
				@Override
				protected Drawable doInBackground(Void... params)
				{
					return decodeCouponImage(params);
				}

				@Override
				protected void onPostExecute(Drawable drawable)
				{
					showCouponImage(drawable);
				}

				protected Drawable decodeCouponImage(Void... params)
				{
					Drawable drawable = null;
					
					try
					{
						// decodeByteArray returns null for bytes it cannot decode, which leads to
						// the placeholder below.
						Bitmap bitmap = BitmapFactory.decodeByteArray(coupon.getPhotoBuffer(), 0, coupon.getPhotoBuffer().length);
						if(bitmap != null)
						{
							drawable = new BitmapDrawable(getResources(), bitmap);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					return drawable;
				}

				protected void showCouponImage(Drawable drawable)
				{
					super.onPostExecute(drawable);
					
					// The decoded image is applied only if the view's tag still names a coupon
					// with the same id, compared ignoring case.
					if(((Coupon) imageCouponPhoto.getTag()).getId().equalsIgnoreCase(coupon.getId()))
					{
						if(drawable != null)
						{
							imageCouponPhoto.setImageDrawable(drawable);
						}
						else
						{
							// Photo bytes that were present but could not be decoded show the deal
							// placeholder icon.
							imageCouponPhoto.setImageResource(R.drawable.notification_deal_75);
						}
					}
				}
				
			}.execute();
		}
	}
	
	private void maybeShowTip()
	{
		if(tipDialog == null || ! tipDialog.isShowing())
		{
			// Tip number 1 is the same id used by every setTipShown call in the dialog below.
			if(TipPreferences.getInstance().shouldShowTip(1))
			{
				showTipDialog();
			}
		}
	}
	
	private void showTipDialog()
	{
		try
		{
			// The override adds cancel() after the default back handling.
			tipDialog = new Dialog(ListCouponsActivity.this)
			{
				@Override
				public void onBackPressed()
				{
					super.onBackPressed();
					
					cancel();
				}
			};
			// Setting the owner lets onDestroy tell which instance's tip it is.
			tipDialog.setOwnerActivity(ListCouponsActivity.this);
			tipDialog.setTitle(R.string.titleTipCoupons);
			tipDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog);
			tipDialog.getWindow().setDimAmount(0.5f);
			
			tipDialog.setCancelable(true);
			
			setupTipDialog(tipDialog);
			
			tipDialog.show();
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void setupTipDialog(Dialog dialog)
	{
		try
		{
			// The content root is passed only for layout params; setContentView below attaches the
			// view to the dialog.
			ViewGroup dialogContents = (ViewGroup) getLayoutInflater().inflate(R.layout.tip_coupons, (ViewGroup) findViewById(android.R.id.content), false);
			
			final Button dismissButton = (Button) dialogContents.findViewById(R.id.buttonDismiss);
			// The tag lets the click handler find the dialog to dismiss, and the checkbox reuses
			// that handler through performClick.
			dismissButton.setTag(dialog);
			dismissButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Dialog dialogToDismiss = (Dialog) v.getTag();
					dialogToDismiss.dismiss();
				}
			});
			
			CheckBox dontShowTip = (CheckBox) dialogContents.findViewById(R.id.checkBoxTipDontShow);
			dontShowTip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Checking the box calls setTipShown(1, false) and closes the dialog;
					// unchecking calls setTipShown(1, true).
					if(isChecked)
					{
						TipPreferences.getInstance().setTipShown(1, false);
						dismissButton.performClick();
					}
					else
					{
						TipPreferences.getInstance().setTipShown(1, true);
					}
				}
			});
			
			dialog.setContentView(dialogContents);
			
			Button buttonShareApp = (Button) dialogContents.findViewById(R.id.buttonShareApp);
			buttonShareApp.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					IdidHelper.shareAppOnFacebook(ListCouponsActivity.this);
					
					// Sharing the app makes the same setTipShown(1, false) call as checking the
					// box.
					TipPreferences.getInstance().setTipShown(1, false);
				}
			});
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
