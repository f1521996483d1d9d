/*
 * Wraps an AlertDialog.Builder so a caller can set title, message, buttons, an extra view,
 * listeners and window options, and then build and show the dialog in one show() call. The
 * constructor makes a padded vertical container and a message TextView, and sets the container as
 * the builder's view. Each show() empties and refills that container, creates a new Dialog,
 * applies the stored settings, shows it, and then adjusts the custom message to match the platform
 * message view. setMatchParent, setWrapContent and getScreenMaxDimension use the dialog's window
 * without a null check, so they must run after show().
 */
package net.brileria.passmobile.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;

public class DialogView
{
	private final static String LOG_TAG = "PM_DialogView";
	/**
	 * Shared by every show() call. Buttons added through setPositiveButton and the others are
	 * stored on it, so they must be set before show(), and a title set earlier stays on it when a
	 * later title is null.
	 */
	private AlertDialog.Builder builder;
	private Activity currentActivity;
	/**
	 * Null until the first show(), and replaced by a new Dialog on each later call; dismiss, hide
	 * and getTitleView check for null, but the window helpers do not.
	 */
	private Dialog dialog;
	private String title;
	private String message;
	/**
	 * show() unboxes this and cancelableOnTouchOutside into the Dialog setters, so both must be
	 * non-null by then or unboxing throws NullPointerException.
	 */
	private Boolean cancelable;
	private Boolean cancelableOnTouchOutside;
	private Integer flagToClear;
	/**
	 * Null means show() leaves the window's soft input mode untouched; getSoftInputMode then
	 * reports SOFT_INPUT_STATE_UNSPECIFIED.
	 */
	private Integer softInputMode;
	private Runnable onDismissRunnable;
	private Runnable onShowRunnable;
	private Runnable onCancelRunnable;
	private View view;
	/**
	 * Built once and passed to the builder once, so every dialog created from this object shows
	 * this same container.
	 */
	private LinearLayout internalDialogLayout;
	
	private TextView messageTextView;
	/**
	 * When true, show() puts the message in messageTextView inside a ScrollView rather than
	 * passing it to builder.setMessage.
	 */
	private boolean isCustomTextViewEnabled;
	/**
	 * Starts false; setCustomTextViewFontDefault only sets it to true, and nothing sets it back.
	 */
	private boolean isCustomTextViewFontDefault;

	/**
	 * Paddings are in dp and converted to pixels through GlobalUtils.dp2px for the activity's
	 * screen density.
	 */
	private static final int DIALOG_INNER_PADDING_LEFT_DP = 4;
	private static final int DIALOG_INNER_PADDING_TOP_DP = 8;
	private static final int DIALOG_INNER_PADDING_RIGHT_DP = 4;
	private static final int DIALOG_INNER_PADDING_BOTTOM_DP = 0;

	private static final int MESSAGE_TEXT_APPEARANCE = android.R.style.TextAppearance_Medium;
	private static final int MESSAGE_PADDING_LEFT_DP = 4;
	private static final int MESSAGE_PADDING_TOP_DP = 0;
	private static final int MESSAGE_PADDING_RIGHT_DP = 4;
	private static final int MESSAGE_PADDING_BOTTOM_DP = 8;

			
	public DialogView(Activity activity, String title, String message, Boolean cancelable, Boolean cancelableOnTouchOutside)
	{
		this.currentActivity = activity;
		this.builder = new AlertDialog.Builder(currentActivity);
		this.title = title;
		this.message = message;
		this.cancelable = cancelable;
		this.cancelableOnTouchOutside = cancelableOnTouchOutside;
		this.view = null;
		this.flagToClear = null;
		this.softInputMode = null;
		this.isCustomTextViewEnabled = false; //default: off
		
		//================
		
		internalDialogLayout = new LinearLayout(currentActivity);
		LinearLayout.LayoutParams internalDialogLayoutLP =
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		internalDialogLayout.setOrientation(LinearLayout.VERTICAL);
		internalDialogLayout.setLayoutParams(internalDialogLayoutLP);
		int internalDialogLayoutLeftPaddingPx = GlobalUtils.dp2px(activity, DIALOG_INNER_PADDING_LEFT_DP);
		int internalDialogLayoutTopPaddingPx = GlobalUtils.dp2px(activity, DIALOG_INNER_PADDING_TOP_DP);
		int internalDialogLayoutRightPaddingPx = GlobalUtils.dp2px(activity, DIALOG_INNER_PADDING_RIGHT_DP);
		int internalDialogLayoutBottomPaddingPx = GlobalUtils.dp2px(activity, DIALOG_INNER_PADDING_BOTTOM_DP);
		internalDialogLayout.setPadding(internalDialogLayoutLeftPaddingPx,
										internalDialogLayoutTopPaddingPx,
										internalDialogLayoutRightPaddingPx,
										internalDialogLayoutBottomPaddingPx);
		// Done here rather than in show(), so the builder always uses this container, even when no
		// message or view is added to it.
		builder.setView(internalDialogLayout);
		
		//================
		
		messageTextView = new TextView(currentActivity);
		LinearLayout.LayoutParams messageTextViewLP = 
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		messageTextView.setLayoutParams(messageTextViewLP);
		int messageDialogLayoutLeftPaddingPx = GlobalUtils.dp2px(activity, MESSAGE_PADDING_LEFT_DP);
		int messageDialogLayoutTopPaddingPx = GlobalUtils.dp2px(activity, MESSAGE_PADDING_TOP_DP);
		int messageDialogLayoutRightPaddingPx = GlobalUtils.dp2px(activity, MESSAGE_PADDING_RIGHT_DP);
		int messageDialogLayoutBottomPaddingPx = GlobalUtils.dp2px(activity, MESSAGE_PADDING_BOTTOM_DP);
		messageTextView.setPadding(messageDialogLayoutLeftPaddingPx, messageDialogLayoutTopPaddingPx,
											messageDialogLayoutRightPaddingPx, messageDialogLayoutBottomPaddingPx);
		
		//================

		if (GlobalSettings.colorDebugGuiMode)
		{
			messageTextView.setBackgroundColor(0xFF00FF00);
			internalDialogLayout.setBackgroundColor(0xFFFF0000);
		}
	}

	public void setCustomTextViewEnabled(boolean isEnabled)
	{
		this.isCustomTextViewEnabled = isEnabled;
	}
	
	public void setCustomTextViewFontDefault()
	{
		// Makes show() skip both the medium text appearance and the later copying of the platform
		// message text size.
		this.isCustomTextViewFontDefault = true;
	}	
	
	public void show()
	{
		// Clears children added by an earlier show(), so calling show() again does not add the
		// ScrollView or the view a second time.
		internalDialogLayout.removeAllViews();
		
		if (title != null)
		{
			builder.setTitle(title);
		}
		
		if (message != null)
		{
			if (isCustomTextViewEnabled)
			{
				ScrollView messageScrollLayout = new ScrollView(currentActivity);
				FrameLayout.LayoutParams messageScrollLayoutLP =
						new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				messageScrollLayout.setLayoutParams(messageScrollLayoutLP);
				// On a repeated show() the TextView still belongs to the previous ScrollView, and
				// adding a view that has a parent throws IllegalStateException.
				if (messageTextView.getParent() instanceof ViewGroup)
				{
					((ViewGroup) messageTextView.getParent()).removeView(messageTextView);
				}
				messageScrollLayout.addView(messageTextView);
				internalDialogLayout.addView(messageScrollLayout); 
				
				if (! isCustomTextViewFontDefault)
				{
					// Sets the text style here; after the dialog is shown, the text size is
					// overwritten with the platform message size.
					messageTextView.setTextAppearance(currentActivity, MESSAGE_TEXT_APPEARANCE);
				}
				messageTextView.setText(message);
			}
			else
			{
				builder.setMessage(message);
			}


			boolean debug = false;
			if (debug)
			{
				builder.setMessage(message); 
			}
		}
		
		// The view is added after the message, so it sits below it. It must not belong to another
		// parent, because only this container is cleared and nothing detaches the view.
		if (view != null)
		{
			internalDialogLayout.addView(view);
			
			if (GlobalSettings.colorDebugGuiMode)
			{
				view.setBackgroundColor(0xFFFFFF00);
			}
		}
		
		// After an earlier show() the container is still attached to the old dialog's layout and
		// must be detached before builder.create() adds it again.
		if (internalDialogLayout.getParent() instanceof ViewGroup)
		{
			((ViewGroup) internalDialogLayout.getParent()).removeView(internalDialogLayout);
		}
		dialog = builder.create();
		// The buttons are measured by the time onShow runs, so their measured widths can be
		// compared with the width of their container.
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
	    {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                try
                {
                	Button positiveButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    Button negativeButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                    Button neutralButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                    
                    int widthButtons = 0;
                    if (positiveButton != null)
                    {
                    	widthButtons += positiveButton.getMeasuredWidth();
                    }
                    if (negativeButton != null)
                    {
                    	widthButtons += negativeButton.getMeasuredWidth();
                    }
                    if (neutralButton != null)
                    {
                    	widthButtons += neutralButton.getMeasuredWidth() ;
                    }
              
                    if ((positiveButton != null) && (positiveButton.getParent() instanceof LinearLayout))
                    {
                    	// Retrieve the parent container of the buttons

                    	LinearLayout linearLayout = (LinearLayout) positiveButton.getParent();
                    	// Orientation 0 is LinearLayout.HORIZONTAL, so only a horizontal button
                    	// row is changed.
                    	if ((linearLayout != null) && (linearLayout.getOrientation() == 0))
                    	{
                    		// Example: a row measured at 600 px with 16 px padding on each side
                    		// leaves 568 px; buttons of 200, 250 and 180 px total 630 px, which is
                    		// more than 568, so the row becomes vertical and centered.
                    		int padding = linearLayout.getPaddingLeft() + linearLayout.getPaddingRight();
                    		// Stack the buttons vertically when they do not fit side by side
                    		if ((widthButtons > 0) && (linearLayout.getMeasuredWidth()  - padding < widthButtons))
                    		{
                    			linearLayout.setOrientation(LinearLayout.VERTICAL); 
                    			linearLayout.setGravity(Gravity.CENTER);
                    		}
                    	}
                    }
            		// Runs after the button check in the same try block, so an exception thrown by
            		// the check or by the runnable goes to the catch and nothing is shown to the
            		// caller.
            		if (onShowRunnable != null)
            		{
            			onShowRunnable.run();
            		}
                }
                catch (Exception e)
                {
                	
                }

            }
	    });
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
		if(flagToClear != null)
		{
			// Takes WindowManager.LayoutParams flag bits. When the field is null, no flags are
			// changed.
			dialog.getWindow().clearFlags(flagToClear);
		}
		if (softInputMode != null)
		{
			dialog.getWindow().setSoftInputMode(softInputMode.intValue());
		}
		if(onDismissRunnable != null)
		{
			// Listeners are added only for runnables already set when show() runs; a runnable set
			// later takes effect on the next show().
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                	onDismissRunnable.run();
                }
            });
		}
		if(onCancelRunnable != null)
		{
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
                @Override
                public void onCancel(DialogInterface dialog)
                {
                	onCancelRunnable.run();
                }
            });
		}
		dialog.show();
		
		// The platform message view can be found only once the dialog is shown. Copying its side
		// padding and text size makes the scrolling message match the platform style; if it is not
		// found, the constructor padding stays.
		if (isCustomTextViewEnabled)
		{
			View standardMessageTextView = dialog.findViewById(android.R.id.message);
			if ((standardMessageTextView != null) && (standardMessageTextView instanceof TextView))
			{
				messageTextView.setPadding(standardMessageTextView.getPaddingLeft(),
													0,
													standardMessageTextView.getPaddingRight(),
													GlobalUtils.dp2px(currentActivity, MESSAGE_PADDING_BOTTOM_DP));
				
				if (! isCustomTextViewFontDefault)
				{
					// getTextSize returns pixels, so passing COMPLEX_UNIT_PX keeps the size as it
					// is, while the default SP unit of setTextSize would scale it again.
					float standardTextSize = ((TextView) standardMessageTextView).getTextSize(); //px (tipo float)
					messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, standardTextSize);
				}			}
		}
	}

	/**
	 * Makes the dialog window and its wrapping ancestors fill the screen height; needs a shown
	 * dialog.
	 */
	public void setMatchParent()
	{
		setHeightMatchParent();
	}
	
	/**
	 * Makes the dialog window and its full-width ancestors shrink to their content; needs a shown
	 * dialog.
	 */
	public void setWrapContent()
	{
		setWidthWrapContent();
	}

	/**
	 * Returns the longer side of the display in pixels, e.g. 1920 for a 1080 x 1920 screen in
	 * either orientation.
	 */
	public int getScreenMaxDimension()
	{
		Display display = dialog.getWindow().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		return Math.max(width, height);
	}
	
	/**
	 * Example: at density 2 the 4 dp left padding is 8 px, so the bottom padding goes from 0 to 8
	 * px.
	 */
	public void setPaddingBottomEqualsToPaddingLeft()
	{
		int paddingBottom = internalDialogLayout.getPaddingLeft();

		internalDialogLayout.setPadding(internalDialogLayout.getPaddingLeft(),
								internalDialogLayout.getPaddingTop(),
								internalDialogLayout.getPaddingRight(),
								paddingBottom);
	}
	
	/**
	 * Sets the window to MATCH_PARENT both ways, then walks up from the container and turns each
	 * WRAP_CONTENT height into MATCH_PARENT. It stops at the first ancestor with another height,
	 * at one with no LayoutParams, or at a parent that is not a View.
	 */
	private void setHeightMatchParent()
	{
		Window dialogWindow = dialog.getWindow();
		// getAttributes returns the window's own params object, so the changes below are made on
		// it directly.
		WindowManager.LayoutParams dialogWindowLayoutParams = dialogWindow.getAttributes();
		dialogWindowLayoutParams.width = LayoutParams.MATCH_PARENT;
		dialogWindowLayoutParams.height = LayoutParams.MATCH_PARENT;
		
		ViewParent parent = internalDialogLayout.getParent();
		int parentLevel = 1;
		boolean end = false;
				
		while (! end)
		{
			if (parent instanceof View)
			{
				View parentView = (View) parent;
				
				if (parentView.getLayoutParams() != null)
				{
					if (parentView.getLayoutParams().height == LayoutParams.WRAP_CONTENT)
					{
						parentView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
						// Each level changed lets the next ancestor fill the space, since a
						// MATCH_PARENT child inside a WRAP_CONTENT parent would still wrap.
						parent = parentView.getParent();
						parentLevel ++;
					}
					else
					{
						end = true;
					}
				}
				else
				{
					end = true;
				}
			}
			else
			{
				end = true;
			}
		}

		// Passing the edited params back to setAttributes makes the window apply the new width and
		// height.
		dialogWindow.setAttributes(dialogWindow.getAttributes());		
	}

	/**
	 * The reverse walk: the window becomes WRAP_CONTENT both ways, and each MATCH_PARENT width
	 * above the container becomes WRAP_CONTENT until the first ancestor that does not match.
	 */
	private void setWidthWrapContent()
	{
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams dialogWindowLayoutParams = dialogWindow.getAttributes();
		dialogWindowLayoutParams.width = LayoutParams.WRAP_CONTENT;
		dialogWindowLayoutParams.height = LayoutParams.WRAP_CONTENT;
		
		ViewParent parent = internalDialogLayout.getParent();
		int parentLevel = 1;
		boolean end = false;
				
		while (end != true)
		{
			if (parent instanceof View)
			{
				View parentView = (View) parent;
				
				if (parentView.getLayoutParams() != null)
				{
					if (parentView.getLayoutParams().width == LayoutParams.MATCH_PARENT)
					{
						parentView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
						// Logs each changed ancestor and its depth, where 1 is the container's
						// direct parent.
						Log.e(LOG_TAG, "Modifica layout width da MATCH_PARENT a WRAP_CONTENT: " + parentView + 
								" LayoutParams: " + parentView.getLayoutParams() +
								" parent level: " + parentLevel);
						Log.e(LOG_TAG, "Modifica layout width da MATCH_PARENT a WRAP_CONTENT: " + parentView +
								" LayoutParams.width: " + parentView.getLayoutParams().width + 
								" parent level: " + parentLevel);
						parent = parentView.getParent();
						parentLevel ++;
					}
					else
					{
						end = true;
					}
				}
				else
				{
					end = true;
				}
			}
			else
			{
				end = true;
			}
		}

		// As in setHeightMatchParent, this applies the edited window params.
		dialogWindow.setAttributes(dialogWindow.getAttributes());		
	}
	
	public View getTitleView()
	{
		View titleView;
		
		if (dialog != null)
		{
			// Looks up the platform "alertTitle" view id through the resources of the activity
			// held by GuiHandler; before show() no dialog exists, so the result is null.
			int titleId = 
					GuiHandler.getInstance().getInnerAppActivity().getResources().getIdentifier("alertTitle", "id", "android");
			titleView = dialog.findViewById(titleId);
		}
		else
		{
			titleView = null;
		}
		
		return titleView;
	}

	/**
	 * A null runnable still adds the button; clicking it then only closes the dialog, as
	 * AlertDialog buttons do.
	 */
	public void setPositiveButton(String name, final Runnable positivRunnable)
	{
		builder.setPositiveButton(name, new DialogInterface.OnClickListener()
		{
            public void onClick(DialogInterface dialog, int currentOption)
            {
        		if (positivRunnable != null)
        		{
        			positivRunnable.run();
        		}
            }
        });

	}
	
	public void setNegativeButton(String name, final Runnable negativeRunnable)
	{
		builder.setNegativeButton(name, new DialogInterface.OnClickListener()
		{
            public void onClick(DialogInterface dialog, int currentOption)
            {
        		if (negativeRunnable != null)
        		{
        			negativeRunnable.run();
        		}
            }
        });
	}

	/**
	 * Uses the neutral slot, so this button is also counted in the width check that stacks the
	 * buttons.
	 */
	public void setDetailsButton(String name, final Runnable detailsRunnable)
	{
		builder.setNeutralButton(name, new DialogInterface.OnClickListener()
		{
            public void onClick(DialogInterface dialog, int currentOption)
            {
            	if (detailsRunnable != null)
            	{
            		detailsRunnable.run();
            	}
			}
		});
	}
	
	public void dismiss()
	{
		if (dialog != null)
		{
			dialog.dismiss();
		}
	}

	/**
	 * Unlike dismiss, the Dialog object stays stored here and is not released.
	 */
	public void hide()
	{
		if (dialog != null)
		{
			dialog.hide();
		}
	}

	/**
	 * Stored only; show() adds it to the container below the message.
	 */
	public void setView(View v)
	{
		this.view = v;
	}
	
	public View getView()
	{
		return this.view;
	}
	
	public void setOnDismissRunnable(Runnable r)
	{
		this.onDismissRunnable = r;		
	}	

	/**
	 * Runs inside the show listener after the button layout check.
	 */
	public void setOnShowListener(Runnable r)
	{
		this.onShowRunnable = r;		
	}

	public void setOnCancelRunnable(Runnable r)
	{
		this.onCancelRunnable = r;		
	}	

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public Boolean getCancelable()
	{
		return cancelable;
	}

	public void setCancelable(Boolean cancelable)
	{
		this.cancelable = cancelable;
	}

	public Boolean getCancelableOnTouchOutside()
	{
		return cancelableOnTouchOutside;
	}

	public void setCancelableOnTouchOutside(Boolean cancelableOnTouchOutside)
	{
		this.cancelableOnTouchOutside = cancelableOnTouchOutside;
	}

	public Integer getFlagToClear()
	{
		return flagToClear;
	}

	public void setFlagToClear(Integer flagToClear)
	{
		this.flagToClear = flagToClear;
	}

	public int getSoftInputMode()
	{
		return (softInputMode != null) ? softInputMode.intValue() : WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
	}

	/**
	 * Autoboxed into the field; show() passes it to Window.setSoftInputMode.
	 */
	public void setSoftInputMode(int softInputMode)
	{
		this.softInputMode = softInputMode;
	}
	
	/**
	 * Changes made on the returned builder apply to every dialog show() creates afterwards.
	 */
	public AlertDialog.Builder getBuilder()
	{
		return builder;
	}   
}
