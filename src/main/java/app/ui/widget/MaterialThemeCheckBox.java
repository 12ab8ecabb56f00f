/*
 * A check box whose button tint can follow the theme: a tint given through the buttonTint
 * attribute wins. Otherwise the useMaterialThemeColors flag, read at construction, makes
 * onAttachedToWindow install a four-state tint built from the theme's primary, surface and
 * on-surface colors. The tint list is built lazily and cached on the view.
 */
package app.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialThemeCheckBox extends AppCompatCheckBox {
    /**
     * Cache for the theme-derived tint; null until getMaterialThemeColorsTintList first runs, then
     * reused for the life of the view.
     */
    private ColorStateList tintList;

    private boolean useMaterialThemeColors;
    /**
     * ColorStateList picks the first entry whose states all match, so the order here must line up
     * index by index with the colors array built in getMaterialThemeColorsTintList.
     */
    private static final int[][] stateSets =
        new int[][] {
            new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, // Checked and enabled
            new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked}, // Unchecked and enabled
            new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked}, // Checked and disabled
            new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked} // Unchecked and disabled
        };
    private static final int defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;


    public MaterialThemeCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.checkboxStyle);
    }

    public MaterialThemeCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        // The overlay-wrapped context goes to super, and the local variable is then replaced by
        // getContext() so the attribute lookup below resolves against the same overlaid theme the
        // view uses.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
        context = getContext();

        TypedArray a =
            ThemeEnforcement.obtainStyledAttributes(
                context, attrs, R.styleable.MaterialCheckBox, defStyleAttr, defStyleRes);

        if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(
                this,
                MaterialResources.getColorStateList(context, a, R.styleable.MaterialCheckBox_buttonTint));
        }
        // Only the flag is recorded here; the tint itself is applied once the view is attached.
        useMaterialThemeColors = a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);

        // The TypedArray must not be used after recycle, so every attribute is read above this
        // line.
        a.recycle();
    }


    /**
     * Each color is the on-color composited over colorSurface, which gives an opaque result: the
     * checked and enabled state uses colorPrimary at full strength, unchecked and enabled uses
     * on-surface at 0.54, and both disabled states use on-surface at 0.38.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (tintList != null) {
            return tintList;
        }

        int[] colors = new int[stateSets.length];
        int i = 0;

        int colorPrimary = MaterialColors.getColor(this, R.attr.colorPrimary);
        int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
        int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);

        colors[i++] = MaterialColors.layer(colorSurface, colorPrimary, 1f);
        colors[i++] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
        colors[i++] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
        colors[i] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);

        tintList = new ColorStateList(stateSets, colors);
        return tintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Theme colors are applied only when CompoundButtonCompat.getButtonTintList(this) yields null.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            // After this runs the button tint is non-null, so a later reattach keeps the existing
            // tint instead of rebuilding it.
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        // Passing false hands null to setButtonTintList; the cached list is kept for a later true.
        CompoundButtonCompat.setButtonTintList(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }

}
