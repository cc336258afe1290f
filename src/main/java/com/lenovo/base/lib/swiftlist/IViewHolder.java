package com.lenovo.base.lib.swiftlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.R;
import com.lenovo.base.lib.TheApp;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Generic view holder interface, used to keep view lookup and data binding of a view item
 * in one place.
 *
 * A holder remembers its position and can tell whether it is tied to a layout resource or
 * wraps an existing view.
 */
public interface IViewHolder {

    /**
     * Bind data to view holder and view.
     *
     * @param data  data to bind
     */
    void bind(Object data);

    /**
     * Return layout resource id in R for Holder class. Return -1 if no layout related now.
     */
    int layoutResId();

    /**
     * Using holder to attach a UI view.
     *
     * @param root  root view of the holder
     */
    void attach(View root);

    /**
     * Position last given by setPos. DefaultImp reports -1 until the adapter assigns one.
     */
    int getPos();

    View getRootView();

    boolean isLayout();

    void setPos(int pos);

    /**
     * If no other special reason, make most holder as default implementation
     */
    public static abstract class DefaultImp implements IViewHolder {

        View rootView;
        /**
         * Stays -1 until setPos, so the adapter's rebind log shows -1 as the previous position of
         * a new holder.
         */
        int position = -1;

        /**
         * Order matters here. The root is stored before tagging and findViews, because findViews
         * reaches children through getRootView() and findViewById. Both throw on a null root
         * before attach.
         */
        @Override
        public void attach(View root) {
            rootView = root;

            // index view holder on view node by tag
            IViewHolder.Factory.tagHolder(root, this);

            // find out view components ahead
            findViews();
        }

        /**
         * Runs once per attach, after the root is stored. Look up child views here.
         */
        protected abstract void findViews();

        @Override
        public View getRootView() {
            return rootView;
        }

        @Override
        public boolean isLayout() {
            return layoutResId() != -1;
        }

        /**
         * Unchecked cast: a wrong T only fails with ClassCastException at the caller's assignment.
         * Valid only after attach.
         */
        public <T extends View> T findViewById(int viewId) {
            return (T) getRootView().findViewById(viewId);
        }

        /**
         * UI related binding, always run on main thread by {@link #bind(Object)}.
         *
         * @param data  data to bind
         */
        protected void bindOnMainThread(final Object data) {
            // no default
        }

        /*
         * @see IViewHolder DefaultImp#bindOnMainThread(Object)
         */
        @Override
        public void bind(final Object data) {
            TheApp.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    bindOnMainThread(data);
                }
            });
        }

        @Override
        public int getPos() {
            return position;
        }

        @Override
        public void setPos(int pos) {
            position = pos;
        }

        @Override
        public int layoutResId() {
            // -1 means no layout. newLayout inflates this id, so a holder created through
            // newLayout must override it.
            return -1;
        }

        /**
         * Does nothing before attach. Uses GONE rather than INVISIBLE, so a hidden item takes no
         * space.
         */
        public void show(boolean show) {
            if (getRootView() != null) {
                if (show) {
                    getRootView().setVisibility(View.VISIBLE);
                } else {
                    getRootView().setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Helper / Factory to create, wrap and look up view holders.
     */
    public static class Factory {

        /**
         * Get holder from a layout view.
         *
         * @param layout  view with tag stored, usually should only be used on layout object
         * @param clazz  view holder clazz data
         * @return view holder
         */
        static <T extends IViewHolder> T fromTag(View layout, Class<T> clazz) {
            // Returns null when there is no view, no tag, or a tag of another holder class. In the
            // last case it logs, and the caller then builds a new holder whose attach overwrites
            // the tag.
            T viewHolder = null;
            if (layout != null) {
                Object tag = layout.getTag(R.id.view_holder_tag);
                if (tag != null && clazz.isInstance(tag)) {
                    viewHolder = clazz.cast(tag);
                }

                if (tag != null && !clazz.isInstance(tag)) {
                    LogHelper.w("TheApp", "oood...implementation issue:duplicated wrapping ViewHolder:"
                            + tag.getClass().getName()
                            + ", "
                            + clazz.getName());
                }
            }
            return viewHolder;
        }

        /*
         * Wrap general view to be view holder, reusing the holder already tagged on the view.
         */
        public static <T extends IViewHolder> T wrap(View wrapped, Class<T> clazz) {
            // Needs an accessible no-arg constructor. Instantiation errors are logged and null is
            // returned, so callers must handle null.
            T newVH = null;
            if (wrapped != null) {
                try {
                    T exists = fromTag(wrapped, clazz);
                    if (exists == null) {
                        newVH = clazz.newInstance();
                        newVH.attach(wrapped);
                    } else {
                        newVH = exists;
                    }
                } catch (InstantiationException e) {
                    LogHelper.w("TheApp", "wrap ViewHolder error", e);
                } catch (IllegalAccessException e) {
                    LogHelper.w("TheApp", "wrap ViewHolder error", e);
                }
            }
            return newVH;
        }

        /**
         * Wrap a view to view holder, passing the parameter to a constructor whose last
         * parameter type accepts it.
         *
         * @param view  view to wrap
         * @param clazz  view holder class
         * @param generic  constructor parameter
         * @param <T>  view holder type
         */
        public static <T extends IViewHolder> T wrap(View view, Class<T> clazz, Object generic) {
            if (generic != null) {
                T newVH = null;
                if (view != null) {
                    try {
                        T exists = fromTag(view, clazz);
                        if (exists == null) {
                            // getDeclaredConstructors has no defined order, so when several
                            // constructors fit, which one wins is not fixed. The match tests only
                            // the last parameter, but newInstance passes one argument. For
                            // example, a (Context, Listener) constructor matches a listener and
                            // then fails with IllegalArgumentException, which is logged, and null
                            // is returned. A primitive parameter such as int never matches a boxed
                            // Integer.
                            Constructor<?>[] constructors = clazz.getDeclaredConstructors();

                            Constructor matched = null;
                            // 1. search constructor with generic type first
                            for (Constructor constructor : constructors) {
                                Class[] params = constructor.getParameterTypes();

                                int paramLen = params.length;
                                if (paramLen > 0
                                        && params[paramLen - 1].isAssignableFrom(
                                        generic.getClass())) {
                                    // matched best suitable generic parameter
                                    matched = constructor;
                                    break;
                                }
                            }

                            if (matched != null) {
                                newVH = (T) matched.newInstance(generic);
                            } else {
                                // No constructor accepts the parameter, so it is dropped and the
                                // no-arg constructor is used.
                                newVH = clazz.newInstance();
                            }
                            newVH.attach(view);
                        } else {
                            newVH = exists;
                        }
                    } catch (InstantiationException e) {
                        LogHelper.w("TheApp", "wrap ViewHolder error", e);
                    } catch (IllegalAccessException e) {
                        LogHelper.w("TheApp", "wrap ViewHolder error", e);
                    } catch (IllegalArgumentException e) {
                        LogHelper.w("TheApp", "wrap ViewHolder error", e);
                    } catch (InvocationTargetException e) {
                        LogHelper.w("TheApp", "wrap ViewHolder error", e);
                    }
                }
                return newVH;
            } else {
                // A null parameter takes the plain no-arg path.
                return wrap(view, clazz);
            }
        }

        public static <T extends IViewHolder> T newLayout(Context context, Class<T> clazz) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return newLayout(inflater, clazz);
        }

        public static <T extends IViewHolder> T newLayout(LayoutInflater inflater, Class<T> clazz) {
            T newVH = null;
            try {
                newVH = clazz.newInstance();

                // Inflated with no parent, so the XML root's layout params are not applied here.
                View newone = inflater.inflate(newVH.layoutResId(), null, false);
                newVH.attach(newone);
            } catch (InstantiationException e) {
                LogHelper.w("TheApp", "newLayout ViewHolder error", e);
            } catch (IllegalAccessException e) {
                LogHelper.w("TheApp", "newLayout ViewHolder error", e);
            }

            return newVH;
        }

        public static <T extends IViewHolder> T newLayout(Context context, Class<T> clazz,
                Object generic) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // The three-argument inflater overload calls generic.getClass() without a null check,
            // so a null parameter must be routed to the two-argument overload.
            if (generic != null) {
                return newLayout(inflater, clazz, generic);
            } else {
                return newLayout(inflater, clazz);
            }
        }

        /**
         * Create new layout for a IViewHolder, passing the parameter to a constructor whose
         * last parameter type accepts it.
         *
         * @param inflater  layout expansion
         * @param clazz     forced wrapped view holder
         * @param generic  parameter in generic be specific type
         * @param <T>  view holder type
         */
        public static <T extends IViewHolder> T newLayout(LayoutInflater inflater, Class<T> clazz,
                Object generic) {
            T newVH = null;
            try {
                Constructor<?>[] constructors = clazz.getDeclaredConstructors();
                Constructor matched = null;
                // 1. search constructor with generic type first
                for (Constructor constructor: constructors) {
                    Class[] params = constructor.getParameterTypes();

                    int paramLen = params.length;
                    if (paramLen < 1) {
                        continue;
                    }
                    LogHelper.d("TheApp", "type " + clazz);
                    if (params[paramLen -1].isAssignableFrom(generic.getClass())) {
                        matched = constructor;
                        break;
                    }
                }

                // 2. create class
                if (matched != null) {
                    newVH = (T) matched.newInstance(generic);
                } else {
                    newVH = clazz.newInstance();
                }

                View newone = inflater.inflate(newVH.layoutResId(), null, false);
                newVH.attach(newone);
            } catch (InstantiationException e) {
                LogHelper.w("TheApp", "newLayout ViewHolder error", e);
            } catch (IllegalAccessException e) {
                LogHelper.w("TheApp", "newLayout ViewHolder error", e);
            } catch (IllegalArgumentException e) {
                LogHelper.w("TheApp", "newLayout ViewHolder error", e);
            } catch (InvocationTargetException e) {
                LogHelper.w("TheApp", "newLayout ViewHolder error", e);
            }

            return newVH;
        }

        /**
         * To remove holder index tag of the view.
         *
         * @param holderV  a IViewHolder wrapped view
         */
        public static void clean(View holderV) {
            if (holderV != null) {
                // After this, wrap on the view creates and attaches a fresh holder instead of
                // returning the old one.
                if (holderV.getTag(R.id.view_holder_tag) != null) {
                    // remove tag
                    holderV.setTag(R.id.view_holder_tag, null);
                }
            }
        }

        /**
         * Persist ViewHolder information on tag of its root view.
         *
         * @param root  root view for current holder
         * @param holder  current
         */
        static void tagHolder(View root, IViewHolder holder) {
            // A keyed tag leaves the view's plain setTag free. A later holder attached to the same
            // view replaces this one.
            if (root != null && holder != null) {
                // index view holder on view node by tag
                root.setTag(R.id.view_holder_tag, holder);
            }
        }

    }
}
