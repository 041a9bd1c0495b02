/*
 * Presents a horizontal row of stations as a leanback list row. Creating a holder builds the row
 * view and reads a fading edge length. Initializing it builds one shared configuration on first
 * use and wires up the grid's adapter wrapper, selection listener and key handler. Binding hands
 * the row's adapter to that wrapper. Focus, selection and expansion callbacks recompute the grid's
 * padding and report the selected item to the row's listener. The padding defaults are static, so
 * every instance shares them once they are loaded.
 */
package app.station.edit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.A0_2;
import androidx.leanback.widget.A_2;
import androidx.leanback.widget.B0_2;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.R0_2;
import androidx.leanback.widget.S0_2;
import androidx.leanback.widget.T0_2;
import androidx.leanback.widget.T_2;
import androidx.leanback.widget.W_2;
import androidx.leanback.widget.X_2;
import androidx.leanback.widget.Y_2;
import androidx.leanback.widget.r0_2;
import androidx.leanback.widget.v0_2;
import androidx.leanback.widget.x0_2;
import androidx.leanback.widget.y0_2;

import app.compat.OutlineHelper;
import app.input.RowKeyHandler;
import app.logging.KoinLogger;
import app.res.StyleableAttrs;
import app.settings.DisplaySettings;
import app.util.ObjectWrapper;

import java.util.HashMap;

public final class ListRowPresenter extends B0_2 {
   /**
    * These three are loaded from dimension resources by the first holder created; zero in
    * defaultPaddingTop means they are not loaded yet.
    */
   public static int defaultPaddingTop;
   public static int defaultPaddingBottom;
   public static int defaultPaddingEnd;
   public final HashMap childStates;
   /**
    * Built by the first initialized holder and reused for every later row.
    */
   public T0_2 config;
   public final int focusZoom;
   /**
    * Stays -1 until it is read from the grid style when the first holder is created.
    */
   public int fadingEdgeLength;
   public final boolean focusable;
   public final int numRows;
   /**
    * Stays null unless the built configuration's e flag is set.
    */
   public ObjectWrapper itemSelectedListener;
   public final boolean selectOnFocus;
   public final boolean selectable;

   public ListRowPresenter() {
      this.numRows = 1;
      this.selectable = true;
      this.fadingEdgeLength = -1;
      this.focusable = true;
      this.selectOnFocus = true;
      this.childStates = new HashMap<>();
      this.focusZoom = 2;
   }

   /**
    * With a non-null view, the row's listener gets that view's item only when the g flag is set
    * and selected is true. With a null view it gets a null item whenever selected is true. In
    * every other case nothing is reported.
    */
   public static void dispatchItemSelected(X_2 rowHolder, View view, boolean selected) {
      if (view != null) {
         if (rowHolder.g) {
            T_2 itemHolder = (T_2)rowHolder.o.M(view);
            if (selected) {
               ObjectWrapper listener = rowHolder.m;
               if (listener != null) {
                  listener.onSelectedChanged(itemHolder.v, itemHolder.x, rowHolder, rowHolder.d);
               }
            }
         }
      } else if (selected) {
         ObjectWrapper listener = rowHolder.m;
         if (listener != null) {
            listener.onSelectedChanged(null, null, rowHolder, rowHolder.d);
         }
      }

   }

   /**
    * Runs only when both the h and g flags are set. It finds the holder at the grid's selected
    * position and passes its view, or null, on with selected false.
    */
   public static void dispatchSelection(X_2 rowHolder) {
      if (rowHolder.h && rowHolder.g) {
         HorizontalGridView gridView = rowHolder.o;
         T_2 itemHolder = (T_2)gridView.J(gridView.getSelectedPosition(), false);
         View itemView;
         if (itemHolder == null) {
            itemView = null;
         } else {
            itemView = itemHolder.itemView;
         }

         dispatchItemSelected(rowHolder, itemView, false);
      }

   }

   // creates the row view holder
   @Override
   public final A0_2 i(ViewGroup parent) {
      Context context = parent.getContext();
      // The statics are read once for all presenters. If the first dimension resolves to zero, all
      // three are read again on each later call.
      if (defaultPaddingTop == 0) {
         defaultPaddingTop = context.getResources().getDimensionPixelSize(2131165399);
         defaultPaddingBottom = context.getResources().getDimensionPixelSize(2131165375);
         defaultPaddingEnd = context.getResources().getDimensionPixelSize(2131165374);
      }

      Y_2 rowView = new Y_2(parent.getContext());
      HorizontalGridView gridView = rowView.getGridView();
      // A negative length means it has not been read yet, so the style is queried once per
      // presenter. The array is recycled, as TypedArray requires.
      if (this.fadingEdgeLength < 0) {
         TypedArray attributes = gridView.getContext().obtainStyledAttributes(StyleableAttrs.baseGridView);
         this.fadingEdgeLength = (int)attributes.getDimension(5, 0.0F);
         attributes.recycle();
      }

      gridView.setFadingLeftEdgeLength(this.fadingEdgeLength);
      return new X_2(rowView, rowView.getGridView());
   }

   // initializes the row view holder
   @Override
   public final void m(A0_2 viewHolder) {
      super.m(viewHolder);
      X_2 rowHolder = (X_2)viewHolder;
      HorizontalGridView gridView = rowHolder.o;
      Context context = viewHolder.a.getContext();
      T0_2 config = this.config;
      // The configuration depends on the first holder's context and is kept for later holders; a
      // configuration already set skips this block.
      if (config == null) {
         S0_2 builder = new S0_2();
         builder.a = super.c;
         // The c flag needs API 21 or later and a selectable presenter, and the constructor makes
         // the presenter selectable.
         builder.c = Build.VERSION.SDK_INT >= 21 && this.selectable;
         // Creates the shared display settings on first use so that the shadow and z-order
         // switches can be read.
         if (DisplaySettings.instance == null) {
            DisplaySettings.instance = new DisplaySettings(context);
         }

         DisplaySettings settings = DisplaySettings.instance;
         builder.b = !settings.shadowDisabled && this.focusable;
         if (settings == null) {
            DisplaySettings.instance = new DisplaySettings(context);
         }

         builder.d = !DisplaySettings.instance.zOrderDisabled;
         builder.e = this.selectOnFocus;
         T0_2 builtConfig = builder.a(context);
         this.config = builtConfig;
         if (builtConfig.e) {
            this.itemSelectedListener = new ObjectWrapper(builtConfig, 22);
         }
      }

      (rowHolder.p = new W_2(this, rowHolder)).e = this.itemSelectedListener;
      // The outline helper runs only when the configuration's a value is 2 on API 21 or later.
      // When a is 3, focus drawing order is turned off below.
      if (this.config.a == 2 && Build.VERSION.SDK_INT >= 21) {
         OutlineHelper.applyOutline(gridView);
      }

      rowHolder.p.f = new A_2(this.focusZoom, false);
      gridView.setFocusDrawingOrderEnabled(this.config.a != 3);
      gridView.setOnChildSelectedListener(new KoinLogger(this, rowHolder));
      gridView.setOnUnhandledKeyListener(new RowKeyHandler(rowHolder, 22));
      // The constructor fixes numRows at 1, so the grid lays out a single line.
      gridView.setNumRows(this.numRows);
   }

   // focus change
   @Override
   public final void q(A0_2 viewHolder, boolean hasFocus) {
      // Padding is recomputed before the selection is dispatched.
      super.q(viewHolder, hasFocus);
      X_2 rowHolder = (X_2)viewHolder;
      this.updatePadding(rowHolder);
      dispatchSelection(rowHolder);
   }

   // row expanded
   @Override
   public final void k(A0_2 viewHolder, boolean expanded) {
      X_2 rowHolder = (X_2)viewHolder;
      HorizontalGridView gridView = rowHolder.o;
      // While the row is expanded, the grid neither scrolls nor animates child layout; collapsing
      // turns both back on.
      boolean enabled = !expanded;
      gridView.setScrollEnabled(enabled);
      rowHolder.o.setAnimateChildLayout(enabled);
   }

   // row selection changed
   @Override
   public final void r(A0_2 viewHolder, boolean selected) {
      // The steps run in order: the selected item is reported, then the base w and v steps run on
      // the holder and its view, and only then is padding recomputed and the selection dispatched.
      this.j(viewHolder, selected);
      w(viewHolder);
      v(viewHolder, viewHolder.a);
      X_2 rowHolder = (X_2)viewHolder;
      this.updatePadding(rowHolder);
      dispatchSelection(rowHolder);
   }

   // notifies the listener of the selected item
   @Override
   public final void j(A0_2 viewHolder, boolean selected) {
      X_2 rowHolder = (X_2)viewHolder;
      HorizontalGridView gridView = rowHolder.o;
      // If no holder sits at the selected position, the base class handles the change. Otherwise
      // the row listener gets that item, but only when selected is true.
      T_2 itemHolder = (T_2)gridView.J(gridView.getSelectedPosition(), false);
      if (itemHolder == null) {
         super.j(viewHolder, selected);
      } else {
         if (selected) {
            ObjectWrapper listener = viewHolder.m;
            if (listener != null) {
               listener.onSelectedChanged(itemHolder.v, itemHolder.x, rowHolder, rowHolder.d);
            }
         }

      }
   }

   // unbinds the row view holder
   @Override
   public final void t(A0_2 viewHolder) {
      X_2 rowHolder = (X_2)viewHolder;
      // The grid's adapter and the wrapper's contents are cleared before the row and item
      // references are dropped, so the grid keeps no adapter for the old row.
      rowHolder.o.setAdapter(null);
      rowHolder.p.r(null);
      x0_2 headerHolder = viewHolder.c;
      if (headerHolder != null) {
         b.e(headerHolder);
      }

      viewHolder.d = null;
      viewHolder.e = null;
   }

   // entrance animation visibility
   @Override
   public final void u(A0_2 viewHolder, boolean visible) {
      // Children are set to INVISIBLE rather than GONE, so the row keeps its layout while hidden.
      super.u(viewHolder, visible);
      ((X_2)viewHolder).o.setChildrenVisibility(visible ? 0 : 4);
   }

   /**
    * Does nothing until a configuration exists with its b flag set. The color comes from the
    * holder's k.c paint. When the e flag is set, the view must be castable to R0_2.
    */
   public final void applyOverlayColor(X_2 rowHolder, View view) {
      T0_2 config = this.config;
      if (config != null && config.b) {
         int color = rowHolder.k.c.getColor();
         if (this.config.e) {
            ((R0_2)view).setOverlayColor(color);
         } else {
            T0_2.b(view, color);
         }
      }

   }

   // binds the row view holder
   @Override
   public final void n(A0_2 viewHolder, Object item) {
      // The row field is set only when the item is a v0_2, but the item is then cast to
      // StationsRow, so any item bound here must be a StationsRow.
      viewHolder.e = item;
      v0_2 row;
      if (item instanceof v0_2) {
         row = (v0_2)item;
      } else {
         row = null;
      }

      viewHolder.d = row;
      x0_2 headerHolder = viewHolder.c;
      if (headerHolder != null && row != null) {
         b.c(headerHolder, item);
      }

      X_2 rowHolder = (X_2)viewHolder;
      StationsRow stationsRow = (StationsRow)item;
      rowHolder.p.r(stationsRow.adapter);
      HorizontalGridView gridView = rowHolder.o;
      gridView.setAdapter(rowHolder.p);
      gridView.setContentDescription(null);
   }

   // select level change
   @Override
   public final void s(A0_2 viewHolder) {
      // Re-applies the overlay color to each child currently attached to the grid.
      super.s(viewHolder);
      X_2 rowHolder = (X_2)viewHolder;
      ViewGroup gridView = rowHolder.o;
      int childCount = gridView.getChildCount();

      for(int index = 0; index < childCount; ++index) {
         this.applyOverlayColor(rowHolder, gridView.getChildAt(index));
      }

   }

   /**
    * With the h flag set, the top padding is reduced by the header's bottom padding and text
    * descent. For example, with g set, defaultPaddingBottom 20, header padding 4 and descent 6,
    * the top is 20 - 10 = 10 and the bottom is defaultPaddingEnd.
    */
   public final void updatePadding(X_2 rowHolder) {
      boolean expanded = rowHolder.h;
      int paddingBottom = rowHolder.r;
      int paddingTop = 0;
      if (expanded) {
         r0_2 header = rowHolder.c;
         if (header != null) {
            View headerView = header.a;
            y0_2 headerPresenter = super.b;
            if (headerPresenter != null) {
               paddingTop = headerView.getPaddingBottom();
               if (headerView instanceof TextView) {
                  TextView textView = (TextView)headerView;
                  Paint paint = headerPresenter.c;
                  // The header presenter's paint is matched to the header text's size and typeface
                  // so that its descent fits the text actually drawn.
                  if (paint.getTextSize() != textView.getTextSize()) {
                     paint.setTextSize(textView.getTextSize());
                  }

                  if (paint.getTypeface() != textView.getTypeface()) {
                     paint.setTypeface(textView.getTypeface());
                  }

                  paddingTop += (int)paint.descent();
               }
            } else {
               paddingTop = headerView.getPaddingBottom();
            }
         }

         paddingTop = (rowHolder.g ? defaultPaddingBottom : rowHolder.q) - paddingTop;
         paddingBottom = defaultPaddingEnd;
      } else if (rowHolder.g) {
         // Without h but with g, the bottom becomes defaultPaddingTop and the top is that value
         // minus the holder's r, so 24 and 10 give top 14 and bottom 24. With neither flag set,
         // the top is 0 and the bottom stays r.
         int selectedPadding = defaultPaddingTop;
         paddingTop = selectedPadding - paddingBottom;
         paddingBottom = selectedPadding;
      }

      // The holder's s and t values are used unchanged as the horizontal padding.
      rowHolder.o.setPadding(rowHolder.s, paddingTop, rowHolder.t, paddingBottom);
   }
}
