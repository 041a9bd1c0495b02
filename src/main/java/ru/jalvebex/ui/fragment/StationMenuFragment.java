/*
 * Shows a bottom sheet of actions for one station, built from an Arguments parcel stored in the
 * fragment's bundle under "arguments". onViewCreated reads that parcel to set the title, load a
 * rounded logo and choose which actions to list. The static onItemClick reads the parcel again and
 * switches on the chosen MenuAction's ordinal. Its branches share a link, copy the name, open a
 * details sheet, pass the key to a lazily resolved StationActionHandler, or toggle a favourite,
 * and then the sheet is dismissed.
 */
package ru.jalvebex.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import actions.StationActionHandler;

import binding.StationMenuBinding;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;

import common.LazyHelper;

import images.LogoModelLoader;

import java.util.ArrayList;

import kotlin.Lazy;

import menu.MenuAction;
import menu.MenuAdapter;
import menu.MenuItemClickListener;
import menu.StationDetailsSheet;

import ru.jalvebex.JalvebexActivity;
import ru.jalvebex.R;

import share.ShareHelper;

import stations.StationUtils;

import text.StringChecks;

public final class StationMenuFragment extends BottomSheetDialogFragment {
    /**
     * Bound to this fragment, so the handler is looked up on the first getValue call, which only
     * the ordinal-3 branch of onItemClick makes.
     */
    public final Lazy actionHandler = LazyHelper.lazy(1, new ServiceLazyInitializer(this));

    /**
     * Items that are not MenuAction values are ignored and leave the sheet open. A missing parcel
     * throws IllegalArgumentException before any action runs.
     */
    public static void onItemClick(StationMenuFragment fragment, AdapterView adapterView, int position) {
        Object item = adapterView.getItemAtPosition(position);
        if (item instanceof MenuAction) {
            MenuAction action = (MenuAction) item;
            Bundle bundle = fragment.requireArguments();
            // Android 13 (API 33) and later use the typed getParcelable overload; older versions
            // use the untyped one and cast.
            Arguments arguments = (Arguments) (Build.VERSION.SDK_INT >= 33
                    ? bundle.getParcelable("arguments", Arguments.class)
                    : bundle.getParcelable("arguments"));
            if (arguments == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            // The switch follows enum declaration order, not constant names, so reordering
            // MenuAction's constants changes which branch each menu entry runs.
            switch (action.ordinal()) {
                case 0: {
                    String key = arguments.key;
                    // Keys containing '+' or '*' are shared with name, logo and path as query parameters
                    boolean customStation = StringChecks.contains(key, '+') || StringChecks.contains(key, '*');
                    Uri uri;
                    if (!customStation) {
                        // Example: key "abc" gives path "/" with fragment "abc", which Uri.Builder
                        // encodes when setting it.
                        uri = new Uri.Builder().scheme("https").encodedAuthority("radio.example").encodedPath("/").fragment(key).build();
                    } else {
                        String name = arguments.name;
                        String logo = arguments.logo;
                        String path = arguments.path;
                        Uri.Builder builder = new Uri.Builder().scheme("https").encodedAuthority("radio.example").encodedPath("/a");
                        // Empty fields are left out of the query. For example, name "My FM", an
                        // empty logo and path "x" give path "/a" with query n=My%20FM&p=x, each
                        // value percent-encoded by the builder.
                        if (name.length() > 0) {
                            builder.appendQueryParameter("n", name);
                        }

                        if (logo.length() > 0) {
                            builder.appendQueryParameter("l", logo);
                        }

                        if (path.length() > 0) {
                            builder.appendQueryParameter("p", path);
                        }

                        uri = builder.build();
                    }

                    Context context = fragment.requireActivity();
                    // The calling package is recorded under both the androidx and the older
                    // support-library extra names, so a receiver reading either name finds it.
                    Intent intent = new Intent().setAction("android.intent.action.SEND");
                    intent.putExtra("androidx.core.app.EXTRA_CALLING_PACKAGE", context.getPackageName());
                    intent.putExtra("android.support.v4.app.EXTRA_CALLING_PACKAGE", context.getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    Context current = context;
                    Activity activity = null;

                    // Unwrap the context until an activity is found
                    while (true) {
                        // requireActivity already returns an Activity, which is itself a
                        // ContextWrapper, so the first pass stops at the Activity check. A
                        // non-wrapper context ends the loop with activity still null.
                        if (!(current instanceof ContextWrapper)) {
                            break;
                        }

                        if (current instanceof Activity) {
                            activity = (Activity) current;
                            break;
                        }

                        current = ((ContextWrapper) current).getBaseContext();
                    }

                    if (activity != null) {
                        ComponentName componentName = activity.getComponentName();
                        intent.putExtra("androidx.core.app.EXTRA_CALLING_ACTIVITY", componentName);
                        intent.putExtra("android.support.v4.app.EXTRA_CALLING_ACTIVITY", componentName);
                    }

                    intent.setType("text/plain");
                    // Only the link goes in the text, and the station name becomes the subject.
                    // Any stream extra is removed so the intent carries text alone.
                    intent.putExtra("android.intent.extra.TEXT", (CharSequence) uri.toString());
                    intent.putExtra("android.intent.extra.SUBJECT", arguments.name);
                    intent.setAction("android.intent.action.SEND");
                    intent.removeExtra("android.intent.extra.STREAM");
                    ShareHelper.prepare(intent);
                    // A null chooser title leaves the system's default heading. Starting from an
                    // activity context needs no new-task flag.
                    context.startActivity(Intent.createChooser(intent, null));
                    break;
                }
                case 1: {
                    ClipboardManager manager = ContextCompat.getSystemService(fragment.requireContext(), ClipboardManager.class);
                    if (manager == null) {
                        throw new IllegalArgumentException("Required value was null.");
                    }

                    manager.setPrimaryClip(ClipData.newPlainText(null, arguments.name));
                    // From Android 13 the system shows its own confirmation when the clipboard
                    // changes, so the snackbar appears only on older versions.
                    if (Build.VERSION.SDK_INT < 33) {
                        Snackbar.make(fragment.requireActivity().getWindow().getDecorView(), R.string.copied, Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 2: {
                    String stationId = arguments.key;
                    // The details sheet receives only the station key and is shown on the parent
                    // fragment manager, so it is not tied to this sheet, which is dismissed right
                    // after.
                    Bundle detailsArguments = new Bundle();
                    detailsArguments.putString("STATION_ID", stationId);
                    StationDetailsSheet detailsSheet = new StationDetailsSheet();
                    detailsSheet.setArguments(detailsArguments);
                    detailsSheet.show(fragment.getParentFragmentManager());
                    break;
                }
                case 3: {
                    ((StationActionHandler) fragment.actionHandler.getValue()).handle(arguments.key);
                    break;
                }
                case 4: {
                    String key = arguments.key;
                    FragmentActivity activity = fragment.getActivity();
                    // Favourites change only when hosted by JalvebexActivity; elsewhere this is a
                    // no-op, but the sheet is still dismissed.
                    if (activity instanceof JalvebexActivity) {
                        ((JalvebexActivity) activity).toggleFavorite(key);
                    }
                    break;
                }
                case 5: {
                    // Ordinals 4 and 5 both call toggleFavorite with the key, so which favourite
                    // label onViewCreated showed does not change what runs.
                    String key = arguments.key;
                    FragmentActivity activity = fragment.getActivity();
                    if (activity instanceof JalvebexActivity) {
                        ((JalvebexActivity) activity).toggleFavorite(key);
                    }
                    break;
                }
            }

            // Reached after every MenuAction, including ordinals no case handles. An exception in
            // a branch skips it.
            fragment.dismiss();
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // The sheet opens fully expanded. With skipCollapsed set, dragging it down hides it
        // directly instead of stopping at the collapsed peek height.
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme);
        BottomSheetBehavior bottomSheetBehavior = bottomSheetDialog.getBehavior();
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setSkipCollapsed(true);
        return bottomSheetDialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.station_menu_fragment, container, false);
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle bundle = requireArguments();
        Arguments arguments = (Arguments) (Build.VERSION.SDK_INT >= 33
                ? bundle.getParcelable("arguments", Arguments.class)
                : bundle.getParcelable("arguments"));
        if (arguments == null) {
            throw new IllegalArgumentException("Required value was null.");
        }

        StationMenuBinding binding = StationMenuBinding.bind(view);
        binding.title.setText(arguments.name());
        // The radius is read from a dimension resource in pixels and applied to both the fallback
        // and the remote logo.
        RoundedCorners corners = new RoundedCorners(view.getResources().getDimensionPixelSize(R.dimen.jalvebex_rounding_radius_list));
        RequestBuilder<Drawable> drawableRequest = Glide.with(binding.logo).asDrawable();
        Context context = binding.logo.getContext();
        String name = arguments.name();
        String key = arguments.key();
        // The fallback image comes from LogoModelLoader, using the station name and key, rounded
        // and not animated.
        RequestBuilder<Drawable> fallbackRequest = drawableRequest.load(new LogoModelLoader(context, name, key)).transform(corners).dontAnimate();
        // With a non-empty logo string, the remote image loads with a cross-fade and shows the
        // fallback as its thumbnail while loading. An empty logo uses only the fallback.
        if (arguments.logo().length() > 0) {
            Glide.with(binding.logo).load(arguments.logo()).transform(corners).transition(DrawableTransitionOptions.withCrossFade()).thumbnail(fallbackRequest).into(binding.logo);
        } else {
            fallbackRequest.into(binding.logo);
        }

        ListView list = view.findViewById(android.R.id.list);
        ArrayList actions = new ArrayList();
        actions.add(MenuAction.SHARE);
        actions.add(MenuAction.COPY_STATION_NAME);

        MenuAction lastAction;
        // User stations get edit and delete, for four entries in all. Other stations get one
        // favourite entry, add or remove by isFavorite, for three entries in all.
        if (StationUtils.isUserStation(arguments.key())) {
            actions.add(MenuAction.EDIT);
            lastAction = MenuAction.DELETE;
        } else {
            lastAction = arguments.isFavorite() ? MenuAction.REMOVE_FROM_FAVORITES : MenuAction.ADD_TO_FAVORITES;
        }

        actions.add(lastAction);
        list.setAdapter(new MenuAdapter(actions));
        list.setOnItemClickListener(new MenuItemClickListener(this));
    }

    @Override
    public final int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }

    /**
     * Parcelable carrier of a station's key, name, logo, path and favourite flag.
     */
    public static final class Arguments implements Parcelable {
        public static final CREATOR CREATOR = new CREATOR();
        public final String key;
        public final String name;
        public final String logo;
        public final String path;
        public final boolean favorite;

        /**
         * Fields must be non-null, because createFromParcel throws on any null string and
         * onItemClick calls length() on name, logo and path.
         */
        public Arguments(String key, String name, String logo, String path, boolean favorite) {
            this.key = key;
            this.name = name;
            this.logo = logo;
            this.path = path;
            this.favorite = favorite;
        }

        public final String name() {
            return this.name;
        }

        public final String key() {
            return this.key;
        }

        public final boolean isFavorite() {
            return this.favorite;
        }

        public final String logo() {
            return this.logo;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // The write order key, name, logo, path, favourite must match the read order in
            // createFromParcel. The boolean is written as one byte, 1 or 0.
            dest.writeString(this.key);
            dest.writeString(this.name);
            dest.writeString(this.logo);
            dest.writeString(this.path);
            dest.writeByte(this.favorite ? (byte) 1 : (byte) 0);
        }

        /**
         * Kept from shrinking so the framework can still find the CREATOR field by reflection. The
         * private constructor makes the static field the only instance.
         */
        @Keep
        public static final class CREATOR implements Parcelable.Creator<Arguments> {
            private CREATOR() {
            }

            @Override
            public Arguments createFromParcel(Parcel parcel) {
                String key = parcel.readString();
                // Each string is required; a null at any position throws before an Arguments is
                // built.
                if (key == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                String name = parcel.readString();
                if (name == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                String logo = parcel.readString();
                if (logo == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                String path = parcel.readString();
                if (path == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                // Any non-zero byte reads as true.
                boolean favorite = parcel.readByte() != 0;
                return new Arguments(key, name, logo, path, favorite);
            }

            @Override
            public Arguments[] newArray(int size) {
                return new Arguments[size];
            }
        }
    }
}
