// Small replacement for the bindroid library, written for this project from its callers
// (melbeTec dialogs and fragments, br.com.syrotix dialogs): only the classes and members they use.
package bindroid.ui;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import bindroid.BindingMode;
import bindroid.converters.ToStringConverter;
import bindroid.trackable.TrackableField;

/**
 * Binds a view's text to a property of a model object.
 *
 * <p>The view side is "Text" (the text of the TextView or EditText with the given id) or a
 * {@link TextViewTextProperty} such as EditTextTextPropertyFloat / EditTextTextPropertyInteger.
 *
 * <p>A model property named X is found on the model's class (any visibility, superclasses
 * included), in this order:
 * <ol>
 * <li>a getter {@code getX()} or {@code isX()} with no parameters; if it returns a
 *     TrackableField, the property is that field's value;</li>
 * <li>else a field named {@code X} (exactly, e.g. {@code TrocoInicial}) of type TrackableField.</li>
 * </ol>
 * A TWO_WAY binding writes through {@code setX(value)} (one parameter; the value is converted to
 * its type: int/Integer, float/Float, long/Long, double/Double, String; null becomes 0 for a
 * primitive), or, when there is no setter, through the TrackableField's set().
 *
 * <p>The view shows the property when bound and again each time a TrackableField read while
 * reading the property changes (set() with a different value). So a plain getter that reads
 * TrackableFields, directly or through other getters (e.g. getTotalPagoFormatado() over
 * TotalPago.get()), updates its view; a getter over plain fields only shows the value of bind
 * time. A TWO_WAY binding writes each edit of the text into the model (not the text the binding
 * itself puts in the view), and does not rewrite the text it was just given.
 */
public class UiBinder {

    public static void bind(View pRoot, int pViewId, String pViewProperty, Object pModel, String pModelProperty, BindingMode pMode) {
        bind(pRoot, pViewId, pViewProperty, pModel, pModelProperty, pMode, null);
    }

    public static void bind(Activity pActivity, int pViewId, String pViewProperty, Object pModel, String pModelProperty, BindingMode pMode) {
        bind(pActivity.findViewById(pViewId), pViewProperty, pModel, pModelProperty, pMode, null);
    }

    public static void bind(View pRoot, int pViewId, String pViewProperty, Object pModel, String pModelProperty, BindingMode pMode, ToStringConverter pConverter) {
        bind(pRoot.findViewById(pViewId), pViewProperty, pModel, pModelProperty, pMode, pConverter);
    }

    public static void bind(TextViewTextProperty pProperty, Object pModel, String pModelProperty, BindingMode pMode) {
        Binding binding = new Binding(pProperty, new ModelProperty(pModel, pModelProperty), pMode);
        if (pMode == BindingMode.TWO_WAY) {
            pProperty.mView.addTextChangedListener(binding);
        }
        binding.run();
    }

    private static void bind(View pView, String pViewProperty, Object pModel, String pModelProperty, BindingMode pMode, ToStringConverter pConverter) {
        if (!"Text".equals(pViewProperty) || !(pView instanceof TextView)) {
            throw new IllegalArgumentException("Cannot bind \"" + pViewProperty + "\" of " + pView);
        }
        bind(new TextViewTextProperty((TextView) pView, pConverter), pModel, pModelProperty, pMode);
    }

    /** One view/model pair: run() shows the model value and follows the fields it read. */
    private static final class Binding implements Runnable, TextWatcher {
        private final TextViewTextProperty mProperty;
        private final ModelProperty mModelProperty;
        private final BindingMode mMode;
        private Set<TrackableField<?>> mWatched = new HashSet<>();
        private boolean mShowing;
        private boolean mWriting;

        Binding(TextViewTextProperty pProperty, ModelProperty pModelProperty, BindingMode pMode) {
            mProperty = pProperty;
            mModelProperty = pModelProperty;
            mMode = pMode;
        }

        @Override
        public void run() {
            if (mWriting) {
                return;
            }
            final Object[] value = new Object[1];
            Set<TrackableField<?>> reads = TrackableField.track(new Runnable() {
                @Override
                public void run() {
                    value[0] = mModelProperty.read();
                }
            });
            for (TrackableField<?> field : mWatched) {
                if (!reads.contains(field)) field.removeListener(this);
            }
            for (TrackableField<?> field : reads) {
                if (!mWatched.contains(field)) field.addListener(this);
            }
            mWatched = reads;

            String text = mProperty.toText(value[0]);
            if (!TextUtils.equals(mProperty.mView.getText(), text)) {
                mShowing = true;
                try {
                    mProperty.mView.setText(text);
                } finally {
                    mShowing = false;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable pText) {
            if (mShowing || mMode != BindingMode.TWO_WAY) {
                return;
            }
            mWriting = true;
            try {
                mModelProperty.write(mProperty.fromText(pText.toString()));
            } finally {
                mWriting = false;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence pText, int pStart, int pCount, int pAfter) {
        }

        @Override
        public void onTextChanged(CharSequence pText, int pStart, int pBefore, int pCount) {
        }
    }

    /** Property pName of pModel, in the shapes the class comment lists. */
    private static final class ModelProperty {
        private final Object mModel;
        private final String mName;
        private final Method mGetter;
        private final Method mSetter;
        private final Field mField;

        ModelProperty(Object pModel, String pName) {
            mModel = pModel;
            mName = pName;
            Method getter = find(pModel.getClass(), "get" + pName, 0);
            mGetter = getter != null ? getter : find(pModel.getClass(), "is" + pName, 0);
            mSetter = find(pModel.getClass(), "set" + pName, 1);
            mField = mGetter == null ? findTrackableField(pModel.getClass(), pName) : null;
            if (mGetter == null && mField == null) {
                throw new IllegalArgumentException(pModel.getClass().getName() + " has no property " + pName);
            }
        }

        Object read() {
            Object value = raw();
            return value instanceof TrackableField ? ((TrackableField<?>) value).get() : value;
        }

        @SuppressWarnings("unchecked")
        void write(Object pValue) {
            try {
                if (mSetter != null) {
                    mSetter.invoke(mModel, convert(pValue, mSetter.getParameterTypes()[0]));
                    return;
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
            Object raw = raw();
            if (!(raw instanceof TrackableField)) {
                throw new IllegalStateException(mModel.getClass().getName() + "." + mName + " cannot be written");
            }
            TrackableField<Object> field = (TrackableField<Object>) raw;
            Object current = field.get();
            field.set(current != null ? convert(pValue, current.getClass()) : pValue);
        }

        private Object raw() {
            try {
                return mGetter != null ? mGetter.invoke(mModel) : mField.get(mModel);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }

        private static Object convert(Object pValue, Class<?> pType) {
            if (pValue == null && pType.isPrimitive()) {
                pValue = 0;
            }
            if (pValue instanceof Number) {
                Number number = (Number) pValue;
                if (pType == int.class || pType == Integer.class) return number.intValue();
                if (pType == float.class || pType == Float.class) return number.floatValue();
                if (pType == long.class || pType == Long.class) return number.longValue();
                if (pType == double.class || pType == Double.class) return number.doubleValue();
            }
            if (pType == String.class && pValue != null) {
                return pValue.toString();
            }
            return pValue;
        }

        private static Method find(Class<?> pClass, String pName, int pParameters) {
            for (Class<?> c = pClass; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    if (method.getName().equals(pName) && method.getParameterTypes().length == pParameters && !method.isBridge()) {
                        method.setAccessible(true);
                        return method;
                    }
                }
            }
            return null;
        }

        private static Field findTrackableField(Class<?> pClass, String pName) {
            for (Class<?> c = pClass; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.getName().equals(pName) && TrackableField.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        return field;
                    }
                }
            }
            return null;
        }
    }
}
