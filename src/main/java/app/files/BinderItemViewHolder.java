/*
 * Binds one FileItem to a list row or grid tile of binder files and sends its clicks to a
 * BinderListAdapter.ItemActionListener. The constructor looks up every child view once; any of
 * them may be absent from a given layout, so each later use checks for null. bindItem stores the
 * item and view mode that bindThumbnail, bindModifiedInfo and onClick read, and onClick does
 * nothing until an item is bound. For signature files with status 20, bindItem fills pageContainer
 * through bindPages, one row per active signee, and may show an accept/decline footer. Selection
 * comes from the inherited selection tracker plus the inSelection flag set by setSelectionMode,
 * which changes row alpha and thumbnail loading.
 */
package app.files;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.ApplicationDelegate;
import app.chat.settings.ChatConfig;
import app.feed.CoreManager;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import signature.SignatureHelper;
import app.common.SelectionState;
import app.theme.ThemeColors;
import com.belrazo.binder.model.ViewMode;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.Workflow;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.ImageLoader;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.util.FileUtils2;

public class BinderItemViewHolder extends SelectableItemHolder implements View.OnClickListener
{
	private final RelativeLayout rootLayout;
	private final TextView titleText;
	private final TextView countText;
	public final ImageView avatarIcon;
	public final ImageView iconView;
	private final ImageView statusIcon;
	private final TextView dateText;
	private final ImageView badgeIcon;
	public final ProgressBar progressBar;
	private final ImageView viewModeIcon;
	private final ImageView overlayIcon;
	private final ImageView overlayIcon2;
	private final CheckBox checkBox;
	private final ImageView moreButton;
	private final TextView messageText;
	private final ImageView signIcon;
	private final ImageView optionIcon;
	private final Button acceptButton;
	private final Button declineButton;
	private final View footerView;
	private final LinearLayout pageContainer;
	/**
	 * Shown only while the bound item has a signature; reset on every bind.
	 */
	private View indicatorView;
	/**
	 * Its background switches between the stroked drawable from createSelectionBackground and the
	 * plain item background colour.
	 */
	private RelativeLayout selectedFrame;
	private BinderListAdapter.ItemActionListener listener;
	/**
	 * Set only through setSelectionMode. When false while selection is enabled, the root layout is
	 * dimmed. When true, thumbnails load the tile way even in list mode.
	 */
	private boolean inSelection = false;
	private ViewMode viewMode;
	/**
	 * When false, the status icon is hidden by the pinned/unpinned rules in bindItem, though the
	 * signature-file status branches can make it visible again.
	 */
	private boolean showChecks;
	/**
	 * Null until the first bind; onClick returns early while it is null.
	 */
	private FileItem item;
	/**
	 * Carries the page and target ImageView as view tags, so a click can load the thumbnail
	 * without reading the bound item.
	 */
	private ImageView downloadIcon;
	/**
	 * For pinned items, controls both checkbox visibility and whether a row click toggles
	 * selection or is reported as onItemDoubleClicked.
	 */
	private final boolean selectable;
	/**
	 * Only gates the checkbox of unpinned items; pinned items ignore it.
	 */
	private final boolean checkEnabled;
	private View tintView;

	/**
	 * Delegates with selectable false, so pinned rows never toggle selection through this
	 * constructor.
	 */
	public BinderItemViewHolder(View itemView, SelectionTracker selectionTracker, BinderListAdapter.ItemActionListener listener, boolean showChecks) {
		this(itemView, selectionTracker, false, listener, showChecks);
	}

	/**
	 * Delegates with checkEnabled true.
	 */
	public BinderItemViewHolder(View itemView, SelectionTracker selectionTracker, boolean selectable, BinderListAdapter.ItemActionListener listener, boolean showChecks) {
		this(itemView, selectionTracker, selectable, true, listener, showChecks);
    }

	/**
	 * The whole row and several child views share this holder as click listener, and onClick tells
	 * them apart by view id. Layouts may lack any child view, so listeners and initial visibility
	 * are set only on views that were found.
	 */
	public BinderItemViewHolder(View itemView, SelectionTracker selectionTracker, boolean selectable, boolean checkEnabled, BinderListAdapter.ItemActionListener listener, boolean showChecks) {
		super(itemView, selectionTracker);
		this.selectable = selectable;
		this.checkEnabled = checkEnabled;
		this.listener = listener;
		this.showChecks = showChecks;
		itemView.setOnClickListener(this);
		selectedFrame = itemView.findViewById(ViewIds.selected_frame);
		indicatorView = itemView.findViewById(ViewIds.indicator_view);

		rootLayout = itemView.findViewById(ViewIds.root_layout);
		titleText = itemView.findViewById(ViewIds.title_text);
		countText = itemView.findViewById(ViewIds.count_text);
		viewModeIcon = itemView.findViewById(ViewIds.view_mode_icon);
		if (viewModeIcon != null) {
			viewModeIcon.setOnClickListener(this);
		}
		avatarIcon = itemView.findViewById(ViewIds.cover_image);
		checkBox = itemView.findViewById(ViewIds.check_box);
		iconView = itemView.findViewById(ViewIds.icon_view);
		statusIcon = itemView.findViewById(ViewIds.status_icon);
		if (statusIcon != null) {
			statusIcon.setOnClickListener(this);
		}
		dateText = itemView.findViewById(ViewIds.modified_text);
		badgeIcon = itemView.findViewById(ViewIds.badge_icon);
		progressBar = itemView.findViewById(ViewIds.progress_bar);
		overlayIcon = itemView.findViewById(ViewIds.overlay_icon);
		if (overlayIcon != null) {
			overlayIcon.setVisibility(View.GONE);
		}
		overlayIcon2 = itemView.findViewById(ViewIds.overlay_icon2);
		if (overlayIcon2 != null) {
			overlayIcon2.setVisibility(View.GONE);
		}
		moreButton = itemView.findViewById(ViewIds.more_button);
		if (moreButton != null) {
			moreButton.setOnClickListener(this);
		}
		optionIcon = itemView.findViewById(ViewIds.option_icon);
		downloadIcon = itemView.findViewById(ViewIds.download_icon);
		if (downloadIcon != null) {
			downloadIcon.setOnClickListener(this);
		}
		messageText = itemView.findViewById(ViewIds.message_text);

		footerView = itemView.findViewById(ViewIds.footer_view);
		pageContainer = itemView.findViewById(ViewIds.page_container);
		acceptButton = itemView.findViewById(ViewIds.accept_button);
		declineButton = itemView.findViewById(ViewIds.decline_button);
		if (acceptButton != null) {
			acceptButton.setOnClickListener(this);
		}
		if (declineButton != null) {
			declineButton.setOnClickListener(this);
		}
		signIcon = itemView.findViewById(ViewIds.sign_icon);
		if (signIcon != null) {
			signIcon.setVisibility(View.GONE);
		}
        tintView = itemView.findViewById(ViewIds.tint_view);
    }

	/**
	 * Returns a new rectangle with the item background fill and a 2dp stroke in the
	 * selected-stroke colour, with dp converted to pixels for the current context. A fresh
	 * drawable is built on every call.
	 */
	private static Drawable createSelectionBackground(View v) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(ThemeColors.getColor(v, ColorIds.item_background_color));
		drawable.setStroke(UiUtils.dpToPx(v.getContext(), 2.0F), ThemeColors.getColor(v, ColorIds.selected_stroke_color));
		return drawable;
	}

	/**
	 * The parameter shadows the iconView field, because bindItem calls this once for avatarIcon
	 * and once for iconView. In tile mode or in selection, an item without a folder page gets a
	 * file-type icon or placeholder, and a page is loaded by type. In list mode the list-variant
	 * file icon is used.
	 */
	private void bindThumbnail(ImageView iconView) {
        Page page = item.getFolder();
		if (downloadIcon != null) {
			downloadIcon.setVisibility(View.GONE);
		}
        if (viewMode == ViewMode.TILE || inSelection) {
        	if (page == null) {
				// Clears image_load_tag before a static resource is set, so the tag does not keep
				// the value from the item this view showed before.
				iconView.setTag(ViewIds.image_load_tag, null);
				EntityBase entity = item.getEntity();
				iconView.setScaleType(ImageView.ScaleType.CENTER);
				if (entity instanceof Document2) {
					iconView.setImageResource(FileUtils2.getFileIcon((Document2) entity, true));
            	} else {
					iconView.setImageResource(ResourceIdsMain.tile_file_placeholder);
				}
			} else if (page.getPageType() == 0) {
				// Page type 0 is loaded straight through ImageLoader and gets the same tint
				// background as the other page types.
				iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ImageLoader.loadPageThumbnail(page, iconView);
                if (tintView != null) {
                    tintView.setBackgroundColor(ThemeColors.getColor(tintView, ColorIds.item_background_color));
                }
			} else {
				iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (page.isGifImage()) { // animated GIF image
                    // large originals are only loaded on demand when not on Wi-Fi
                    if (!AndroidUtils.isWifiConnected() && !page.isOriginalImageExist() && (page.getOriginalResource() != null && page.getOriginalResource().getContentLength() > (2 * 1024 * 1024))) {
                        if (downloadIcon != null) {
                            downloadIcon.setVisibility(View.VISIBLE);
                            // onClick reads these two tags to call PageHelper.showThumbnail with
                            // the same page and target view.
                            downloadIcon.setTag(ViewIds.tag_download_page, page);
                            downloadIcon.setTag(ViewIds.tag_download_target, iconView);
                        }
                    } else {
                        if (downloadIcon != null) {
                            downloadIcon.setVisibility(View.GONE);
                        }
                        PageHelper.showThumbnail(page, iconView);
                    }
                } else if (page.getPageType() == 60 && !page.hasThumbnail()) {
                    // Page type 60 without a thumbnail gets a loading placeholder instead of a
                    // loader call.
                    iconView.setTag(ViewIds.image_load_tag, null);
                    iconView.setImageResource(ResourceIdsMain.page_loading_placeholder);
                } else {
                    ImageLoader.loadPageThumbnail(page, iconView);
                }
                if (tintView != null) {
                    tintView.setBackgroundColor(ThemeColors.getColor(tintView, ColorIds.item_background_color));
                }
			}
		} else {
			if (downloadIcon != null) {
				downloadIcon.setVisibility(View.GONE);
			}

			EntityBase entity = item.getEntity();
			if (iconView != null) {
				if (entity instanceof Document2) {
					iconView.setImageResource(FileUtils2.getFileIcon((Document2) entity, false));
				} else {
					iconView.setImageResource(ResourceIdsMain.list_file_placeholder);
				}
			}
		}
	}

	/**
	 * Clears the container before adding rows, so rebinding a reused holder does not add to
	 * earlier signee rows. Each active signee gets a freshly inflated signee_item with avatar,
	 * restriction badge, name and state text.
	 */
	private void bindPages(final SignatureFile signatureFile, final boolean isCompleted) {
		pageContainer.removeAllViews();

		for (Signature signee : signatureFile.getActiveSignees()) {
			View child = LayoutInflater.from(pageContainer.getContext()).inflate(LayoutRes.signee_item, pageContainer, false);
			MXCoverView avatarIcon = child.findViewById(ViewIds.cover_image);
			AppCompatImageView avatarBadge = child.findViewById(ViewIds.restricted_badge);

			User2 from = signee.getActor();
			// Board users of member type show their item cover and a badge driven by their user
			// group. Every other actor, null included, goes to the member-avatar path with the
			// external-restriction badge.
			if (from instanceof BoardUser && ((BoardUser) from).isBoardMemberType()) {
				BoardUser boardMember = (BoardUser) from;
				CoverViews.showItemCover(avatarIcon, boardMember);
				avatarBadge.setVisibility(MepUiUtil.isRestrictedItem(boardMember.getUserGroup()) ? View.VISIBLE : View.GONE);
			} else {
				CoverViews.showMemberAvatarOrSelf(avatarIcon, from, false);
				int restrictedVisibility = MepUiUtil.isExternalRestricted(from) ? View.VISIBLE : View.GONE;
				avatarBadge.setVisibility(restrictedVisibility);
			}

			TextView nameText = child.findViewById(ViewIds.title_text);
			nameText.setText(ActorNames.getNameOrEmpty(from));

			TextView stateText = child.findViewById(ViewIds.status_text);
			TextView dateText = child.findViewById(ViewIds.signee_date_text);
			TextView messageText = child.findViewById(ViewIds.signee_message_text);

			// Date and message start hidden; only statuses 3 and 4 show the date line, and only
			// status 3 shows the message.
			dateText.setVisibility(View.GONE);
			messageText.setVisibility(View.GONE);

			// A completed workflow overrides every signee's own status with the completed text.
			if (isCompleted) {
				stateText.setText(StringRes.signee_state_completed);
            } else {
                // A status value not listed here leaves stateText with whatever the inflated
                // layout holds.
                switch (signee.getSignatureStatus()) {
                case 1:
                    stateText.setText(StringRes.signee_state_pending);
                    break;
                case 0:
                    stateText.setText(StringRes.signature_state_initial);
                    break;
                case 3:
                    stateText.setText(StringRes.signee_state_declined);

                    dateText.setVisibility(View.VISIBLE);
                    messageText.setVisibility(View.VISIBLE);

                    dateText.setText(pageContainer.getContext().getString(StringRes.signee_declined_prefix) + " " + AndroidUtils.formatRelativeDateTime(dateText.getContext(), signee.getUpdatedTime()));
                    String decReason = signee.getMsg();
                    // The decline message passes the signee's message as a format argument to
                    // signee_decline_reason.
                    messageText.setText(ApplicationDelegate.getStringWithArgs(StringRes.signee_decline_reason, decReason));
                    break;
                case 2:
                    // Status 2 shows agreed or signed depending on whether SignatureHelper treats
                    // the signee as an agreement.
                    if (SignatureHelper.isAgreement(signee)) {
                        stateText.setText(StringRes.signee_state_agreed);
                    }else {
                        stateText.setText(StringRes.signee_state_signed);
                    }
                    break;
                case 5:
                    stateText.setText(StringRes.signee_state_completed);
                    break;
                case 4:
                    stateText.setText(StringRes.signature_state_label);

                    dateText.setVisibility(View.VISIBLE);

                    dateText.setText(pageContainer.getContext().getString(StringRes.signature_state_label) + " " + AndroidUtils.formatRelativeDateTime(dateText.getContext(), signee.getUpdatedTime()));
                    break;
                }
            }

			pageContainer.addView(child);
		}
	}
	
	/**
	 * Keeps the checkbox in step with the activation state the superclass records.
	 */
	@Override
	public void setActivated(boolean activated) { 
		super.setActivated(activated);
        if (checkBox != null) {
            checkBox.setChecked(activated);
        }
	}

	/**
	 * Does nothing when dateText is missing or item is null. It formats the signature file's
	 * updated time when the item has a signature, otherwise its sort date, and hides the text in
	 * tile mode. It reads the viewMode field, so bindItem sets that field before calling it.
	 */
	public void bindModifiedInfo(FileItem item) {
		if (dateText != null && item != null) {
			String modifiedText;

			StringBuilder stringBuilder = new StringBuilder();
			String dateStr = AndroidUtils.formatDateTime(ApplicationDelegate.getContext(),
					item.hasSignature() ? item.getSignatureFile().getUpdatedTime() : item.getSortDate());
			stringBuilder.append(ApplicationDelegate.getStringWithArgs(StringRes.modified_format, dateStr));

			modifiedText = stringBuilder.toString();
			dateText.setText(modifiedText);
			dateText.setVisibility(TextUtils.isEmpty(modifiedText) || viewMode == ViewMode.TILE ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Passes null chatConfig and selectionState, so the purge-time check gets null and footer
	 * buttons not covered by the other cases stay enabled in the accent colour.
	 */
	public void bind(FileItem item, int position, boolean showCheck, ViewMode mode) {
        bindItem(item, position, showCheck, null, mode, null);
    }

	/**
	 * item must be non-null because it is used before any null check. Each view's state is set
	 * again on every bind, since holders are reused for other items. Several views are first reset
	 * here and then overridden by the signature-file switch at the end.
	 */
	public void bindItem(FileItem item, int position, boolean showCheck, ChatConfig chatConfig, ViewMode mode, SelectionState selectionState) {
		this.item = item;
		this.viewMode = mode;

		if (indicatorView != null) {
			indicatorView.setVisibility(item.hasSignature() ? View.VISIBLE : View.GONE);
		}

		// May be overwritten further down when the item is a signature file in status 0, 40, 30 or
		// 20.
		if (messageText != null) {
			if (item.hasSignature()) {
				messageText.setVisibility(View.VISIBLE);
				messageText.setText(StringRes.signature_state_label);
			} else {
				messageText.setVisibility(View.GONE);
			}
		}

        if (titleText != null) {
            // Types 10 and 30 show fixed string resources. Type 20 swaps the literal display name
            // "Transactions" for a string resource. Every other type shows the display name.
            if (item.getType() == 10) {
        		titleText.setText(StringRes.type_ten_title);
            } else if (item.getType() == 30) {
				titleText.setText(StringRes.type_thirty_title);
			} else if (item.getType() == 20) {
				if ("Transactions".equals(item.getDisplayName())) { // special handling for Transactions
					titleText.setText(StringRes.transactions_title);
				} else {
					titleText.setText(item.getDisplayName());
				}
            } else {
                titleText.setText(item.getDisplayName());
            }
        }

		if (countText != null) {
			Page folder = item.getFolder();
			if (folder != null && folder.getFile() != null) {
				int pageCount = folder.getFile().getPageCount();
				// For example, a one-page file hides the count, while a five-page file shows
				// page_count_format with 5 at 60% alpha.
				if (pageCount >= 2) { // only show if page count >= 2
					countText.setText(ApplicationDelegate.getContext().getString(StringRes.page_count_format, pageCount));
					countText.setAlpha(0.6f);
					countText.setVisibility(View.VISIBLE);
				} else {
					countText.setVisibility(View.GONE);
				}
			} else {
				countText.setVisibility(View.GONE);
            }
        }

		bindModifiedInfo(item);

		if (viewModeIcon != null) {
			viewModeIcon.setImageResource(viewMode == ViewMode.LIST ? ResourceIdsMain.view_mode_icon_list : ResourceIdsMain.view_mode_icon_tile);
		}

        // Background resource 0 clears the background in list mode; tile mode fills it with the
        // item background colour.
        if (viewMode == ViewMode.LIST) {
			if (rootLayout != null) {
				rootLayout.setBackgroundResource(0);
			}
        } else {
			if (rootLayout != null) {
				rootLayout.setBackgroundColor(ThemeColors.getColor(rootLayout, ColorIds.item_background_color));
			}
        }

		if (rootLayout != null) {
			float alpha = 1f;
			// While selection is enabled, rows not in selection mode draw at 30% opacity.
			if (selection.isSelectionEnabled() && !inSelection) {
				alpha = 0.3f;
			}
			rootLayout.setAlpha(alpha);
		}

		if (checkBox != null) {
			// Pinned items show the checkbox only when selectable and selection is on, and leave
			// selectedFrame untouched. Unpinned items also need checkEnabled plus a pending
			// signature or all-selected, and their frame shows the stroked background when
			// selected.
			if (item.isPinned()) {
				checkBox.setVisibility(selectable && (selection.isSelectionEnabled()) ? View.VISIBLE : View.GONE);
			} else {
				boolean enabled = selection.isSelectionEnabled() && checkEnabled
						&& (item.isPendingSignature() || selection.isAllSelected());
				checkBox.setVisibility(enabled ? View.VISIBLE : View.GONE);
				if (selectedFrame != null) {
					if (selection.isSelected(position, 0l)) {
						Drawable b = createSelectionBackground(selectedFrame);
						selectedFrame.setBackground(b);
					} else {
						selectedFrame.setBackgroundColor(ThemeColors.getColor(selectedFrame, ColorIds.item_background_color));
					}
				}
			}
			// Position is checked with id 0 for pinned and unpinned items alike.
			checkBox.setChecked(selection.isSelected(position, 0l));
		}

		if (statusIcon != null) {
            // Treated as being in selection mode when selection is enabled, the item is not
            // pending signature, it is type thirty or twenty, or showChecks is false. Example: an
            // unpinned item pending signature, selection off and showChecks true leaves this
            // false, so the icon is visible.
            boolean selectionMode = (selection.isSelectionEnabled());
            if (!item.isPendingSignature() || item.isTypeThirty() || item.isTypeTwenty()) {
                selectionMode = true;
            }
            if (!showChecks) {
                selectionMode = true;
            }
			if (item.isPinned()) {
                if (item.getType() == 10) {
                    // Pinned type-10 items also need BinderFileUtil.isWithinTime to pass against
                    // the earliest purge time taken from chatConfig.
                    boolean timeOrifition = BinderFileUtil.isWithinTime(item, BinderUtil.getEarliestPurgeTime(chatConfig));
                    statusIcon.setVisibility(showCheck && !selectionMode && timeOrifition ? View.VISIBLE : View.GONE);
                } else {
                    statusIcon.setVisibility(showCheck && !selectionMode ? View.VISIBLE : View.GONE);
                }
			} else {
                statusIcon.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
			}
		}
		if (viewModeIcon != null) {
			// Visible only when selection is off and the item reports isDisabled as true.
			viewModeIcon.setVisibility(selection.isSelectionEnabled() || item.isDisabled() == false ? View.GONE : View.VISIBLE);
		}
		if (optionIcon != null) {
			optionIcon.setVisibility(item.isPendingSignature() ? View.VISIBLE : View.GONE);
		}
		
		// Selects list-variant resources for the pinned icons in the switch below.
		final boolean r = viewMode == ViewMode.LIST;

		if (item.isPinned()) {
			if (avatarIcon != null) {
				// Pinned items get fixed images chosen by type and view mode; only the type-thirty
				// branch can show signIcon, and only when the item is signed.
				if (item.isTypeThirty()) {
					if (viewMode == ViewMode.LIST) {
						avatarIcon.setImageResource(ResourceIdsMain.pinned_type30_list);
					} else {
						avatarIcon.setImageResource(ResourceIdsMain.pinned_type30_tile);
                    }
                    if (signIcon != null) {
                        signIcon.setVisibility(item.isSigned() ? View.VISIBLE : View.GONE);
                    }
                } else {
					switch (item.getType()) {
					case 10:
						avatarIcon.setImageResource(r ? ResourceIdsMain.pinned_type10_list : ResourceIdsMain.pinned_type10_tile);
						break;
					case 20:
						avatarIcon.setImageResource(r ? ResourceIdsMain.pinned_type20_list : ResourceIdsMain.pinned_type20_tile);
						break;
					default:
						avatarIcon.setImageResource(r ? ResourceIdsMain.pinned_default_list : ResourceIdsMain.pinned_default_tile);
						break;
                    }
                    if (signIcon != null) {
                        signIcon.setVisibility(View.GONE);
                    }
				}
			}
		} else {
            // Unpinned items load thumbnails into whichever of the two image views the layout has;
            // both calls read the same item and view mode.
            if (avatarIcon != null)
				bindThumbnail(avatarIcon);
            if (iconView != null)
				bindThumbnail(iconView);
		}

		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
			// The item is stored as the progress bar's tag on every bind, and the bar starts
			// hidden.
			progressBar.setTag(item);
		}
		
		// These three are hidden here so a reused holder drops signature-file state from its
		// earlier item; the switch below shows them again as needed.
		if (moreButton != null) {
			moreButton.setVisibility(View.GONE);
		}
		if (pageContainer != null) {
			pageContainer.setVisibility(View.GONE);
		}
		if (footerView != null) {
			footerView.setVisibility(View.GONE);
		}

        if (item.isSignatureFile()) {
            // The cast relies on isSignatureFile meaning the entity is a SignatureFile. Status
            // values not handled below keep the state set earlier in this method.
            SignatureFile signatureFile = (SignatureFile) item.getEntity();

            switch (signatureFile.getStatus2()) {
			case 0:
			case 40:
				if (pageContainer != null) {
					pageContainer.setVisibility(View.GONE);
				}
				if (messageText != null) {
					messageText.setVisibility(View.VISIBLE);
					messageText.setText(StringRes.signature_state_initial);
				}
				if (statusIcon != null) {
					statusIcon.setVisibility(View.VISIBLE);
				}
				if (footerView != null) {
					footerView.setVisibility(View.GONE);
				}
				break;
                case 30:
					if (messageText != null) {
						messageText.setVisibility(View.VISIBLE);
						messageText.setText(StringRes.signature_state_label);
					}
					if (statusIcon != null) {
						statusIcon.setVisibility(View.VISIBLE);
					}
					if (pageContainer != null) {
						pageContainer.setVisibility(View.GONE);
					}
					if (footerView != null) {
						footerView.setVisibility(View.GONE);
					}
                    break;
                case 20:
                	// isCompleted is true only when the binder for the file's object id is of user
                	// type and its last workflow has status 30; bindPages then shows every signee
                	// as completed.
                	BinderEntity entity = new BinderEntity(signatureFile.getObjectId());
                	boolean isCompleted = false;
                	Workflow wf = entity.isTypeUser() ? entity.getLastWorkflow() : null;
                	if (wf != null && wf.getStatus() == 30) {
                		isCompleted = true;
                	}
                    if (pageContainer != null) {
						pageContainer.setVisibility(View.VISIBLE);
						bindPages(signatureFile, isCompleted);
					}
					if (messageText != null) {
						messageText.setVisibility(View.INVISIBLE);
					}
					if (statusIcon != null) {
						statusIcon.setVisibility(View.VISIBLE);
					}

					// The footer needs a current signee who is an agreement signer, has not
					// submitted, and an incomplete workflow, plus a user-type binder or e-sign
					// enabled. A layout that has footerView must also have both buttons, since
					// they are used without null checks.
					Signature signee = signatureFile.getCurrentSignee();
					if (footerView != null && signee != null) {
						if (SignatureHelper.isAgreement(signee)
								&& !signee.isSubmitted() && !isCompleted) {
							// Built from the bound entity's object id, the same id as the
							// signature file checked above.
							BinderEntity binder = new BinderEntity();
							binder.setObjectId(item.getEntity().getObjectId());

							if (binder.isTypeUser() || CoreManager.getInstance().getBinderManager().isEsignEnabled()) {
								footerView.setVisibility(View.VISIBLE);

								// An inactive binder disables both buttons and greys the accept
								// text; a user-type binder always enables them; otherwise
								// selectionState decides.
								if (binder.isInactive()) {
									declineButton.setEnabled(false);
									acceptButton.setEnabled(false);
									acceptButton.setTextColor(ThemeColors.getColor(acceptButton, ColorIds.disabled_text_color));
								} else if (binder.isTypeUser()) {
									declineButton.setEnabled(true);
									acceptButton.setEnabled(true);
									acceptButton.setTextColor(ThemeColors.getColor(acceptButton, ColorIds.accent_text_color));
								} else {
									// With no selectionState, the buttons are enabled and drawn
									// in the accent colour.
									if (selectionState != null) {
										declineButton.setEnabled(selectionState.isEnabled());
										acceptButton.setEnabled(selectionState.isEnabled());
										acceptButton.setTextColor(ThemeColors.getColor(acceptButton, selectionState.isEnabled() ? ColorIds.accent_text_color : ColorIds.disabled_text_color));
									} else {
										declineButton.setEnabled(true);
										acceptButton.setEnabled(true);
										acceptButton.setTextColor(ThemeColors.getColor(acceptButton, ColorIds.accent_text_color));
									}
								}
							} else {
								footerView.setVisibility(View.GONE);
							}
						} else {
							footerView.setVisibility(View.GONE);
						}
					} else if (footerView != null) {
						footerView.setVisibility(View.GONE);
					}
                    break;
            }
        }
	}

	/**
	 * Ignores clicks until an item is bound, then dispatches on the clicked view's id and reports
	 * the layout position and item id.
	 */
	@Override
	public void onClick(View v) {
		if (item == null) {
			return;
		}

		final int id = v.getId();
		if (id == ViewIds.status_icon) {
            if (listener != null) {
                listener.onItemClicked(statusIcon, super.getLayoutPosition(), getItemId());
            }
		} else if (id == ViewIds.more_button) {
            if (listener != null) {
                listener.onItemMenuClicked(itemView, super.getLayoutPosition(), getItemId());
            }
		} else if (id == ViewIds.download_icon) {
			// The download icon hides itself and loads the GIF from the page and target view
			// stored in its tags by bindThumbnail.
			v.setVisibility(View.GONE);
			PageHelper.showThumbnail((Page) v.getTag(ViewIds.tag_download_page), (ImageView) v.getTag(ViewIds.tag_download_target));
		} else if (id == ViewIds.view_mode_icon) {
            // The view-mode icon is reported through onItemLongClicked.
            if (listener != null) {
                listener.onItemLongClicked(viewModeIcon, super.getLayoutPosition(), getItemId());
            }
		} else if (id == ViewIds.accept_button) {
            if (listener != null) {
                // Accept reports through onPositionSelected and decline through
                // onSelectionCountChanged, each with the layout position only.
                listener.onPositionSelected(getLayoutPosition());
            }
		} else if (id == ViewIds.decline_button) {
            if (listener != null) {
                listener.onSelectionCountChanged(getLayoutPosition());
            }
		} else {
			// Pinned rows that are not selectable never toggle selection; the click goes to
			// onItemDoubleClicked.
			if (item.isPinned() && !selectable) {
                if (listener != null) {
                    listener.onItemDoubleClicked(itemView, super.getLayoutPosition(), getItemId());
                }
				return;
			}
			boolean changed = selection.toggle(this);
            // When the toggle changed state and the item is pending signature or all are selected,
            // the checkbox and frame follow the new activation and the listener gets
            // onItemSelectionToggled. Any other outcome is reported as onItemDoubleClicked.
            if (changed && (item.isPendingSignature() || selection.isAllSelected())) {
                if (checkBox != null) {
                    checkBox.setChecked(super.isActivated());
                }

                if (selectedFrame != null) {
                    if (super.isActivated()) {
						Drawable b = createSelectionBackground(selectedFrame);
						selectedFrame.setBackground(b);
                    } else {
						selectedFrame.setBackgroundColor(ThemeColors.getColor(selectedFrame, ColorIds.item_background_color));
                    }
				}
                if (listener != null) {
                    listener.onItemSelectionToggled(itemView, super.getLayoutPosition(), getItemId(), super.isActivated());
                }
            } else if (listener != null) {
                listener.onItemDoubleClicked(itemView, super.getLayoutPosition(), getItemId());
            }
		}
	}
	
	/**
	 * Read only by bindItem and bindThumbnail, so a change shows once the item is bound again.
	 */
	public void setSelectionMode(boolean inSelection) {
		this.inSelection = inSelection;
	}
}
