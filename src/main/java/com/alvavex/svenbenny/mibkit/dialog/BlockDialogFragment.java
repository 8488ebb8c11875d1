/*
 * Shows one page block full screen in a support DialogFragment, building every view in code from
 * the Block given to newInstance. newInstance packs the block and its layout values into the
 * arguments, and onCreateView reads them back. It turns each block item into a view: a plain or
 * zoomable image, a clickable area, an image sequence, a slide show, or the item's own view. It
 * sizes each through createLayoutParams and then plays media items flagged for autoplay.
 * createLayoutParams also writes LayoutUtils' landscape flag, which onCreateView reads afterwards
 * to decide whether the content goes inside a ScrollView. onStop pauses each media item through
 * the page controller.
 */
package com.alvavex.svenbenny.mibkit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ScrollView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.cache.BitmapCache;
import com.alvavex.svenbenny.mibkit.events.ImageSequenceDelayStartEvent;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.parser.NumberParser;
import com.alvavex.svenbenny.mibkit.utils.ActiveViewHolder;
import com.alvavex.svenbenny.mibkit.utils.LayoutUtils;
import com.alvavex.svenbenny.mibkit.utils.MediaUtils;
import com.alvavex.svenbenny.mibkit.utils.PageController;
import com.alvavex.svenbenny.mibkit.utils.ScreenInfo;
import com.alvavex.svenbenny.mibkit.views.ImageSequenceView;
import com.alvavex.svenbenny.mibkit.views.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;

import zoom.ZoomLayout;

/**
 * Fields set in onCreateView (block, dialogView, verticalId, issueGuid, centered) are read again
 * in onStop, so onStop relies on a view having been created first.
 */
public final class BlockDialogFragment extends DialogFragment {
   Block block;
   /**
    * The root that onCreateView returns: the FrameLayout, or the ScrollView in landscape layout.
    * Media control and ActiveViewHolder receive this same view.
    */
   View dialogView;
   String verticalId;
   String issueGuid;
   /**
    * When true, createLayoutParams centers each item's params and ignores the block margins.
    */
   boolean centered;
   private PageController mediaController;
   private MediaUtils.MediaSource mediaSource;

   /**
    * Block fields are copied into the arguments. mediaSource and mediaController are set only on
    * this instance, and setRetainInstance in onCreate keeps the same instance across configuration
    * changes; rebuilt from saved state, it has neither, and MediaUtils plays through a controller
    * of its own.
    */
   public static BlockDialogFragment newInstance(Block block, boolean dualLayout, MediaUtils.MediaSource mediaSource, PageController mediaController, String verticalId, String issueGuid) {
      // The block is stored both field by field and whole as a Parcelable. onCreateView rebuilds
      // from the Parcelable, while the close box check and the area check read the individual
      // keys.
      BlockDialogFragment fragment = new BlockDialogFragment();
      Bundle args = new Bundle();
      args.putString("id", block.id);
      args.putInt("margin-left", block.marginLeft);
      args.putInt("margin-top", block.marginTop);
      args.putInt("margin-right", block.marginRight);
      args.putInt("margin-bottom", block.marginBottom);
      args.putInt("height", block.height);
      args.putInt("width", block.width);
      args.putString("path", block.settings.path);
      args.putBoolean("centered", block.settings.centered);
      args.putBoolean("closebox-enabled", block.settings.closeboxEnabled);
      args.putBoolean("initially-visible", block.settings.initiallyVisible);
      args.putParcelable("block", block);
      args.putBoolean("dual-layout", dualLayout);
      args.putString("vertical-id", verticalId);
      args.putString("issue-guid", issueGuid);
      fragment.mediaSource = mediaSource;
      fragment.mediaController = mediaController;
      fragment.setArguments(args);
      return fragment;
   }

   /**
    * Stretches the dialog window to the full display size after the superclass start. getDialog
    * returns null when the fragment is not shown as a dialog, and then nothing is resized.
    */
   @Override
   public final void onStart() {
      super.onStart();
      Dialog dialog = this.getDialog();
      if(dialog != null) {
         DisplayMetrics metrics = new DisplayMetrics();
         this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
         int widthPixels = metrics.widthPixels;
         int heightPixels = metrics.heightPixels;
         dialog.getWindow().setLayout(widthPixels, heightPixels);
      }

   }

   /**
    * A fragment recreated from saved state with the dual-layout argument set dismisses itself at
    * once, without saving state. LayoutUtils is initialized here, before onCreateView and
    * createLayoutParams use its landscape flag.
    */
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setRetainInstance(true);
      if(savedInstanceState != null && this.getArguments() != null && this.getArguments().getBoolean("dual-layout", false)) {
         this.dismissAllowingStateLoss();
      }

      LayoutUtils.initialize(this.getContext());
   }

   /**
    * Builds a fresh view tree on each call. It walks the block items once to place clickable areas
    * of zoomable blocks, again to build each item's view, and a third time to start autoplay
    * media. All items share one TouchImageView, one zoom ImageView and one ZoomLayout. Each item
    * that calls contentLayout.setLayoutParams replaces the params set before it, so the last such
    * item decides the content size.
    */
   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Bundle args = this.getArguments();
      this.block = args.getParcelable("block");
      this.verticalId = args.getString("vertical-id");
      this.issueGuid = args.getString("issue-guid");
      this.centered = args.getBoolean("centered");
      Block currentBlock = this.block;
      boolean isCentered = this.centered;
      // Becomes the root only in landscape layout; see the swap after the close button.
      ScrollView scrollView = new ScrollView(this.getActivity());
      android.widget.FrameLayout.LayoutParams scrollParams = new android.widget.FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
      scrollView.setLayoutParams(scrollParams);
      FrameLayout rootLayout = new FrameLayout(this.getActivity());
      FrameLayout contentLayout = new FrameLayout(this.getActivity());
      ArrayList<View> clickableViews = new ArrayList<View>();
      // touchImageView.zoomLayoutEnabled chooses between two zoom paths throughout. One is
      // TouchImageView with its own zoom limits; the other is the inflated ZoomLayout holding
      // zoomImageView inside zoomContent.
      TouchImageView touchImageView = new TouchImageView(this.getContext());
      ImageView zoomImageView = new ImageView(this.getActivity());
      FrameLayout zoomContent = new FrameLayout(this.getActivity());
      ZoomLayout zoomLayout = (ZoomLayout)((LayoutInflater)this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.frame_zoom_layout, null);

      // Clickable areas of zoomable blocks go into the zoomable content
      for(AbstractBlockItem item : currentBlock.items) {
         // A block counts as zoomable when it is a double page or its zoomFactor exceeds 1.
         // setDisableTouch(true) is called on touchImageView once for each such area.
         if((currentBlock.isDoublePage() || currentBlock.zoomFactor > 1.0F) && ClickableAreaBlock.class.isInstance(item)) {
            touchImageView.setDisableTouch(true);
            ClickableAreaBlock clickableArea = (ClickableAreaBlock)item;
            View areaView = clickableArea.createView(this.getActivity());
            FrameLayout.LayoutParams areaParams = new FrameLayout.LayoutParams(clickableArea.width, clickableArea.height);
            areaParams.leftMargin = clickableArea.x;
            areaParams.topMargin = clickableArea.y;
            // addView rejects a child that already has a parent, so the view is detached first.
            // The same check comes before each later addView.
            if(areaView.getParent() != null) {
               ((ViewGroup)areaView.getParent()).removeView(areaView);
            }

            zoomContent.addView(areaView, areaParams);
            clickableViews.add(areaView);
         }
      }

      Iterator<AbstractBlockItem> itemIterator = currentBlock.items.iterator();

      while(itemIterator.hasNext()) {
         AbstractBlockItem item = itemIterator.next();
         if(ImageBlock.class.isInstance(item)) {
            // Non-zoomable blocks show the image in a plain ImageView stretched with FIT_XY and
            // loaded asynchronously. Zoomable blocks skip this and reach the code after the
            // continue.
            if(!currentBlock.isDoublePage() && !(currentBlock.zoomFactor > 1.0F)) {
               ImageView imageView = ((ImageBlock)item).createImageView(this.getActivity());
               // Item size is the block size minus both margins, with one margin taken off again
               // for some alignment values. For example width 1000, marginLeft 50 and marginRight
               // 30 give 920; horizontalAlign 3 makes it 890 and horizontalAlign 1 makes it 870.
               // Height follows the same rule with verticalAlign 7 or 5. The same computation is
               // repeated in each branch below.
               int width = currentBlock.width - currentBlock.marginLeft - currentBlock.marginRight;
               int height = currentBlock.height - currentBlock.marginTop - currentBlock.marginBottom;
               if(currentBlock.horizontalAlign == 3) {
                  width -= currentBlock.marginRight;
               } else if(currentBlock.horizontalAlign == 1) {
                  width -= currentBlock.marginLeft;
               }

               if(currentBlock.verticalAlign == 7) {
                  height -= currentBlock.marginBottom;
               } else if(currentBlock.verticalAlign == 5) {
                  height -= currentBlock.marginTop;
               }

               // Must run before the isLandscapeLayout check below, since this call sets that flag
               // from height.
               FrameLayout.LayoutParams params = this.createLayoutParams(currentBlock, width, height, isCentered);
               if(imageView.getParent() != null) {
                  ((ViewGroup)imageView.getParent()).removeView(imageView);
               }

               imageView.setScaleType(ScaleType.FIT_XY);
               // The cache is used only when it holds the path and imageHeight exceeds the parsed
               // threshold. A null cached bitmap is reloaded with ImageScaleType.NONE, so
               // Universal Image Loader does not scale it down while decoding. Every other image
               // uses the loader's default options.
               if(BitmapCache.contains(item.getFile().getPath()) && currentBlock.imageHeight > NumberParser.parse("5000")) {
                  Bitmap cachedBitmap = BitmapCache.get(item.getFile().getPath());
                  if(cachedBitmap == null) {
                     DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
                     optionsBuilder.imageScaleType(ImageScaleType.NONE);
                     DisplayImageOptions options = optionsBuilder.build();
                     ImageLoader.getInstance().displayImage(Uri.fromFile(item.getFile()).toString(), imageView, options);
                  } else {
                     imageView.setImageBitmap(cachedBitmap);
                  }
               } else {
                  ImageLoader.getInstance().displayImage(Uri.fromFile(item.getFile()).toString(), imageView);
               }

               // In landscape layout the params go on the image view inside contentLayout;
               // otherwise they size contentLayout itself.
               if(LayoutUtils.isLandscapeLayout()) {
                  contentLayout.addView(imageView, params);
               } else {
                  contentLayout.addView(imageView);
                  contentLayout.setLayoutParams(params);
               }

               // Tapping the image dismisses the Dialog directly, and only while it exists and is
               // showing.
               imageView.setOnClickListener(new OnClickListener() {
                  @Override
                  public final void onClick(View view) {
                     if(BlockDialogFragment.this.getDialog() != null && BlockDialogFragment.this.getDialog().isShowing()) {
                        BlockDialogFragment.this.getDialog().dismiss();
                     }

                  }
               });
               continue;
            }

            int width = currentBlock.width - currentBlock.marginLeft - currentBlock.marginRight;
            int height = currentBlock.height - currentBlock.marginTop - currentBlock.marginBottom;
            if(currentBlock.horizontalAlign == 3) {
               width -= currentBlock.marginRight;
            } else if(currentBlock.horizontalAlign == 1) {
               width -= currentBlock.marginLeft;
            }

            if(currentBlock.verticalAlign == 7) {
               height -= currentBlock.marginBottom;
            } else if(currentBlock.verticalAlign == 5) {
               height -= currentBlock.marginTop;
            }

            FrameLayout.LayoutParams params = this.createLayoutParams(currentBlock, width, height, isCentered);
            // zoomed is true only for a zoomFactor above 1. A double page with zoomFactor 1 or
            // less also reaches here but keeps zoomed false.
            boolean zoomed = false;
            if(currentBlock.zoomFactor > 1.0F) {
               zoomed = true;
            }

            // fitScale is the smaller of the image-to-page ratios of the two axes. For example an
            // image of 2000x3000 on a 1000x1000 page gives 2.0 and 3.0, so fitScale is 2.0. A zero
            // page dimension with a positive image size makes that ratio infinite. fitScale is
            // infinite only when both ratios are, and then 1 is used.
            float widthScale = (float)currentBlock.imageWidth / currentBlock.pageWidth;
            float heightScale = (float)currentBlock.imageHeight / currentBlock.pageHeight;
            float fitScale;
            if(widthScale < heightScale) {
               fitScale = widthScale;
            } else {
               fitScale = heightScale;
            }

            if(Float.isInfinite(fitScale)) {
               fitScale = 1.0F;
            }

            // Zoomed blocks may shrink back to scale 1; the others cannot go below fitScale.
            float minZoom;
            if(zoomed) {
               minZoom = 1.0F;
            } else {
               minZoom = fitScale;
            }

            if(zoomed) {
               // The upper limit lets the image reach zoomFactor times its pixel size relative to
               // the item box, taking the smaller axis. For example imageWidth 2000, zoomFactor 2
               // and width 1000 give 4, while imageHeight 3000 and height 1000 give 6, so the
               // limit is 4.
               float maxZoom = (float)currentBlock.imageWidth * currentBlock.zoomFactor / (float)params.width;
               float maxZoomByHeight = (float)currentBlock.imageHeight * currentBlock.zoomFactor / (float)params.height;
               if(!(maxZoom < maxZoomByHeight)) {
                  maxZoom = maxZoomByHeight;
               }

               if(!touchImageView.zoomLayoutEnabled) {
                  touchImageView.setMaxZoom(maxZoom);
               } else {
                  zoomLayout.setMaxZoom(maxZoom, 0);
               }
            } else if(!touchImageView.zoomLayoutEnabled) {
               touchImageView.setMaxZoom(fitScale);
            } else {
               zoomLayout.setMaxZoom(fitScale, 0);
            }

            if(!touchImageView.zoomLayoutEnabled) {
               touchImageView.setMinZoom(minZoom);
            } else {
               zoomLayout.setMinZoom(minZoom, 0);
            }

            // The display-to-image size ratios of each axis, passed with the scale to
            // TouchImageView.zoomTo.
            float focusX = (float)currentBlock.displayWidth / (float)currentBlock.imageWidth;
            float focusY = (float)currentBlock.displayHeight / (float)currentBlock.imageHeight;
            if(zoomed) {
               if(!touchImageView.zoomLayoutEnabled) {
                  touchImageView.zoomTo(fitScale, focusX, focusY);
               } else {
                  zoomImageView.setScaleType(ScaleType.FIT_XY);
                  zoomLayout.getEngine().zoomTo(fitScale, false);
               }
            } else if(!touchImageView.zoomLayoutEnabled) {
               // On the TouchImageView path non-zoomed blocks get a zoom of 0 with CENTER_CROP;
               // the ZoomLayout path only sets FIT_XY.
               touchImageView.zoomTo(0.0F, focusX, focusY, ScaleType.CENTER_CROP);
            } else {
               zoomImageView.setScaleType(ScaleType.FIT_XY);
            }

            // Only a color with nonzero alpha is applied, so a fully transparent backgroundColor
            // leaves the existing background.
            if(Color.alpha(currentBlock.backgroundColor) != 0) {
               if(!touchImageView.zoomLayoutEnabled) {
                  touchImageView.setBackgroundColor(currentBlock.backgroundColor);
               } else {
                  zoomLayout.setBackgroundColor(currentBlock.backgroundColor);
               }
            }

            if(!touchImageView.zoomLayoutEnabled) {
               if(touchImageView.getParent() != null) {
                  ((ViewGroup)touchImageView.getParent()).removeView(touchImageView);
               }
            } else if(zoomLayout.getParent() != null) {
               ((ViewGroup)zoomLayout.getParent()).removeView(zoomLayout);
            }

            touchImageView.setScaleType(ScaleType.CENTER_CROP);
            Bitmap bitmap;
            // Tall images are decoded unscaled with ImageScaleType.NONE, taken from the cache when
            // it holds a non-null bitmap; others use the loader defaults. loadImageSync decodes on
            // the calling thread, the one running onCreateView, before the bitmap is set.
            if(currentBlock.imageHeight > NumberParser.parse("5000")) {
               if(!BitmapCache.contains(item.getFile().getPath())) {
                  DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
                  optionsBuilder.imageScaleType(ImageScaleType.NONE);
                  DisplayImageOptions options = optionsBuilder.build();
                  bitmap = ImageLoader.getInstance().loadImageSync(Uri.fromFile(item.getFile()).toString(), null, options);
               } else {
                  bitmap = BitmapCache.get(item.getFile().getPath());
                  if(bitmap == null) {
                     DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
                     optionsBuilder.imageScaleType(ImageScaleType.NONE);
                     bitmap = ImageLoader.getInstance().loadImageSync(Uri.fromFile(item.getFile()).toString(), null, optionsBuilder.build());
                  }
               }
            } else {
               bitmap = ImageLoader.getInstance().loadImageSync(Uri.fromFile(item.getFile()).toString(), null, null);
            }

            if(!touchImageView.zoomLayoutEnabled) {
               touchImageView.setImageBitmap(bitmap);
            } else {
               zoomImageView.setImageBitmap(bitmap);
            }

            // On the TouchImageView path the view is added and params size contentLayout. On the
            // ZoomLayout path zoomImageView joins the areas already in zoomContent, which goes
            // into the ZoomLayout. On either path a tap on the zoom view dismisses the showing
            // Dialog.
            if(!touchImageView.zoomLayoutEnabled) {
               contentLayout.addView(touchImageView);
               contentLayout.setLayoutParams(params);
               touchImageView.setOnClickListener(new OnClickListener() {
                  @Override
                  public final void onClick(View view) {
                     if(BlockDialogFragment.this.getDialog() != null && BlockDialogFragment.this.getDialog().isShowing()) {
                        BlockDialogFragment.this.getDialog().dismiss();
                     }

                  }
               });
            } else {
               zoomContent.addView(zoomImageView);
               zoomLayout.addView(zoomContent);
               contentLayout.addView(zoomLayout);
               contentLayout.setLayoutParams(params);
               zoomLayout.setOnClickListener(new OnClickListener() {
                  @Override
                  public final void onClick(View view) {
                     if(BlockDialogFragment.this.getDialog() != null && BlockDialogFragment.this.getDialog().isShowing()) {
                        BlockDialogFragment.this.getDialog().dismiss();
                     }

                  }
               });
            }
         } else if(ClickableAreaBlock.class.isInstance(item)) {
            // On the ZoomLayout path, areas are placed only by the first loop and only for
            // zoomable blocks. Here they go into contentLayout and join clickableViews.
            if(!touchImageView.zoomLayoutEnabled) {
               ClickableAreaBlock clickableArea = (ClickableAreaBlock)item;
               View areaView = clickableArea.createView(this.getActivity());
               android.widget.FrameLayout.LayoutParams areaParams = new android.widget.FrameLayout.LayoutParams(clickableArea.width, clickableArea.height);
               areaParams.leftMargin = clickableArea.x;
               areaParams.topMargin = clickableArea.y;
               if(areaView.getParent() != null) {
                  ((ViewGroup)areaView.getParent()).removeView(areaView);
               }

               contentLayout.addView(areaView, areaParams);
               clickableViews.add(areaView);
            }
         } else if(ImageSequenceBlock.class.isInstance(item)) {
            ImageSequenceBlock sequenceBlock = (ImageSequenceBlock)item;
            ImageSequenceView sequenceView = (ImageSequenceView)sequenceBlock.createView(this.getContext());
            int width = currentBlock.width - currentBlock.marginLeft - currentBlock.marginRight;
            int height = currentBlock.height - currentBlock.marginTop - currentBlock.marginBottom;
            if(currentBlock.horizontalAlign == 3) {
               width -= currentBlock.marginRight;
            } else if(currentBlock.horizontalAlign == 1) {
               width -= currentBlock.marginLeft;
            }

            if(currentBlock.verticalAlign == 7) {
               height -= currentBlock.marginBottom;
            } else if(currentBlock.verticalAlign == 5) {
               height -= currentBlock.marginTop;
            }

            FrameLayout.LayoutParams params = this.createLayoutParams(currentBlock, width, height, isCentered);
            if(sequenceView.getParent() != null) {
               ((ViewGroup)sequenceView.getParent()).removeView(sequenceView);
            }

            contentLayout.addView(sequenceView);
            contentLayout.setLayoutParams(params);
            sequenceView.setScaleType(ScaleType.FIT_XY);
            // The sequence view is not started here. An ImageSequenceDelayStartEvent for the item
            // is posted on the default EventBus instead.
            EventBus.getDefault().post(new ImageSequenceDelayStartEvent(sequenceBlock));
         } else if(SlideShowBlock.class.isInstance(item)) {
            SlideShowBlock slideShow = (SlideShowBlock)item;
            View slideShowView = slideShow.createView(this.getContext());
            int width = currentBlock.width - currentBlock.marginLeft - currentBlock.marginRight;
            int height = currentBlock.height - currentBlock.marginTop - currentBlock.marginBottom;
            if(currentBlock.horizontalAlign == 3) {
               width -= currentBlock.marginRight;
            } else if(currentBlock.horizontalAlign == 1) {
               width -= currentBlock.marginLeft;
            }

            if(currentBlock.verticalAlign == 7) {
               height -= currentBlock.marginBottom;
            } else if(currentBlock.verticalAlign == 5) {
               height -= currentBlock.marginTop;
            }

            FrameLayout.LayoutParams params = this.createLayoutParams(currentBlock, width, height, isCentered);
            if(slideShowView.getParent() != null) {
               ((ViewGroup)slideShowView.getParent()).removeView(slideShowView);
            }

            contentLayout.addView(slideShowView);
            contentLayout.setLayoutParams(params);
            // A slide show starts at once only when autoStart is set.
            if(slideShow.autoStart) {
               slideShow.start();
            }
         } else {
            View itemView = item.createView(this.getActivity());
            int width = currentBlock.width - currentBlock.marginLeft - currentBlock.marginRight;
            int height = currentBlock.height - currentBlock.marginTop - currentBlock.marginBottom;
            if(currentBlock.horizontalAlign == 3) {
               width -= currentBlock.marginRight;
            } else if(currentBlock.horizontalAlign == 1) {
               width -= currentBlock.marginLeft;
            }

            if(currentBlock.verticalAlign == 7) {
               height -= currentBlock.marginBottom;
            } else if(currentBlock.verticalAlign == 5) {
               height -= currentBlock.marginTop;
            }

            FrameLayout.LayoutParams params = this.createLayoutParams(currentBlock, width, height, isCentered);
            // createView may return null for other item types; then nothing is added and
            // contentLayout keeps its params.
            if(itemView != null) {
               if(itemView.getParent() != null) {
                  ((ViewGroup)itemView.getParent()).removeView(itemView);
               }

               contentLayout.addView(itemView);
               contentLayout.setLayoutParams(params);
            }
         }
      }

      // Raising each clickable area to the top of its parent's drawing order keeps it above image
      // and zoom views added after it, so it still receives taps.
      for(View clickableView : clickableViews) {
         clickableView.bringToFront();
      }

      // The close box flag is read from the arguments, not from block.settings.
      if(this.getArguments().getBoolean("closebox-enabled")) {
         Button closeButton = new Button(this.getActivity());
         closeButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ic_action_cancel));
         closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
               BlockDialogFragment.this.dismissAllowingStateLoss();
            }
         });
         // 64x64 pixels, not scaled by density, pinned to the right edge.
         FrameLayout.LayoutParams closeParams = new android.widget.FrameLayout.LayoutParams(64, 64);
         closeParams.gravity = Gravity.RIGHT;
         contentLayout.addView(closeButton, closeParams);
      }

      // This listener stays on the FrameLayout. In landscape layout the ScrollView becomes the
      // root instead, and the FrameLayout is not added to the tree.
      rootLayout.setOnClickListener(new OnClickListener() {
         @Override
         public final void onClick(View view) {
            BlockDialogFragment.this.dismissAllowingStateLoss();
         }
      });
      // The flag read here comes from the last createLayoutParams call, or from an earlier value
      // if no item made one. In a block with several items, only the last sized item's height
      // decides whether the content scrolls.
      if(LayoutUtils.isLandscapeLayout()) {
         rootLayout = scrollView;
         scrollView.addView(contentLayout);
      } else {
         rootLayout.addView(contentLayout);
      }

      this.dialogView = rootLayout;
      if(Color.alpha(this.block.backgroundColor) != 0) {
         this.dialogView.setBackgroundColor(this.block.backgroundColor);
      }

      // getDialog is null when the fragment is not shown as a dialog; otherwise a touch outside
      // the window cancels it.
      if(this.getDialog() != null) {
         this.getDialog().setCanceledOnTouchOutside(true);
      }

      // Blocks covering more than half of the screen close the dialog when tapped
      DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
      int screenArea = displayMetrics.widthPixels * displayMetrics.heightPixels;
      // The area uses the raw argument sizes, without the alignment-based extra margins used for
      // item sizes. For example a 1080x1920 screen gives 2,073,600, half of that is 1,036,800, and
      // a 1000x1200 block with zero margins covers 1,200,000, so it gets the listener.
      int blockArea = (this.getArguments().getInt("width", 0) - this.getArguments().getInt("margin-left", 0) - this.getArguments().getInt("margin-right", 0)) * (this.getArguments().getInt("height", 0) - this.getArguments().getInt("margin-top", 0) - this.getArguments().getInt("margin-bottom", 0));
      if(screenArea / 2 < blockArea) {
         this.dialogView.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
               BlockDialogFragment.this.dismissAllowingStateLoss();
            }
         });
      }

      Iterator<AbstractBlockItem> mediaIterator = this.block.items.iterator();

      // Only MediaBlocks with nonzero autoPlay start here. mediaType 4 is controlled through the
      // media source's value, or null when no source was passed; every other type goes through
      // mediaController.
      while(mediaIterator.hasNext()) {
         AbstractBlockItem item = mediaIterator.next();
         if(MediaBlock.class.isInstance(item)) {
            MediaBlock mediaBlock = (MediaBlock)item;
            if(mediaBlock.autoPlay != 0) {
               if(mediaBlock.mediaType == 4) {
                  MediaUtils.controlMedia(this.getActivity(), this.dialogView, this.mediaSource == null ? null : this.mediaSource.get(), mediaBlock, "play", this.verticalId, this.issueGuid);
                  // continue keeps a mediaType 4 item from being played a second time through
                  // mediaController.
                  continue;
               }

               MediaUtils.controlMedia(this.getActivity(), this.dialogView, this.mediaController, mediaBlock, "play", this.verticalId, this.issueGuid);
            }
         }
      }

      // Publishes the new root in the shared ActiveViewHolder, replacing any view stored there
      // before.
      ActiveViewHolder.get().view = this.dialogView;
      return this.dialogView;
   }

   @Override
   public final void onPause() {
      super.onPause();
   }

   /**
    * Sends pause for each MediaBlock, whether or not it was autoplayed and including mediaType 4,
    * always through mediaController. block and dialogView come from the latest onCreateView.
    */
   @Override
   public final void onStop() {
      super.onStop();
      Iterator<AbstractBlockItem> itemIterator = this.block.items.iterator();

      while(itemIterator.hasNext()) {
         AbstractBlockItem item = itemIterator.next();
         if(MediaBlock.class.isInstance(item)) {
            MediaBlock mediaBlock = (MediaBlock)item;
            MediaUtils.controlMedia(this.getActivity(), this.dialogView, this.mediaController, mediaBlock, "pause", this.verticalId, this.issueGuid);
         }
      }

   }

   /**
    * Has a side effect: it sets the shared landscape-layout flag to whether the requested height
    * is taller than the display, and callers read LayoutUtils.isLandscapeLayout() right after. If
    * not centered, the left margin is shifted by half the gap between ScreenInfo's width and the
    * window width. For example, 1280 against 1200 gives an offset of 40, so marginLeft 100 becomes
    * 60. If centered, Gravity.CENTER is used and the margins are ignored.
    */
   private android.widget.FrameLayout.LayoutParams createLayoutParams(Block block, int width, int height, boolean centered) {
      android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(width, height);
      DisplayMetrics metrics = new DisplayMetrics();
      this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
      // A height equal to the display height still fits; only a strictly taller item sets the
      // flag.
      if(height > metrics.heightPixels) {
         LayoutUtils.setLandscapeLayout(true);
      } else {
         LayoutUtils.setLandscapeLayout(false);
      }

      if(!centered) {
         // Integer division drops a half pixel: 1281 against 1200 gives 81 / 2 = 40. A window
         // wider than ScreenInfo's width gives a negative offset, which moves the item right.
         int horizontalOffset = (ScreenInfo.get().width - metrics.widthPixels) / 2;
         params.leftMargin = block.marginLeft - horizontalOffset;
         params.topMargin = block.marginTop;
      } else {
         params.gravity = Gravity.CENTER;
      }

      return params;
   }
}
