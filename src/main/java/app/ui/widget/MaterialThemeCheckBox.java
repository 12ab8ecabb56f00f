package app.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.g_2;
import androidx.core.widget.d_2;

import com.google.android.material.internal.j_2;

import color.ThemeColors;
import res.Attrs;
import res.Styleables;
import res.Styles;
import styling.ColorStateLists;
import theme.ThemeOverlayWrapper;

public class MaterialThemeCheckBox extends g_2 {
    private ColorStateList tintList;

    private boolean useMaterialThemeColors;
    /**
     * Entries are matched in order and the first match wins; a negative attribute means that state
     * must be absent. The four rows cover every enabled/checked combination, and their order must
     * match the color order in getMaterialThemeColorsTintList.
     */
    private static final int[][] stateSets =
        new int[][] {
            new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, // Checked and enabled
            new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked}, // Unchecked and enabled
            new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked}, // Checked and disabled
            new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked} // Unchecked and disabled
        };
    private static final int defStyleRes = Styles.checkBoxWidget;


    public MaterialThemeCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, Attrs.checkBoxStyle);
    }

    public MaterialThemeCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(ThemeOverlayWrapper.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
        // Re-read the context so the attributes below resolve against the wrapped context the
        // superclass was given, not the caller's.
        context = getContext();

        TypedArray a =
            j_2.h(
                context, attrs, Styleables.checkBox, defStyleAttr, defStyleRes);

        if (a.hasValue(Styleables.checkBox_buttonTint)) {
            d_2.c(
                this,
                ColorStateLists.fromTypedArray(context, a, Styleables.checkBox_buttonTint));
        }
        useMaterialThemeColors = a.getBoolean(Styleables.checkBox_useMaterialThemeColors, false);

        a.recycle();
    }


    /**
     * Built once and cached, so the theme colors are resolved only on first use and later theme
     * changes are not picked up.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (tintList != null) {
            return tintList;
        }

        int[] colorAttrs = new int[stateSets.length];
        int i = 0;

        int colorPrimary = ThemeColors.resolve(this, Attrs.colorPrimary);
        int colorSurface = ThemeColors.resolve(this, Attrs.colorSurface);
        int colorOnSurface = ThemeColors.resolve(this, Attrs.colorOnSurface);

        // Same order as stateSets. Both disabled rows get the same color, so checked and unchecked
        // look alike when disabled.
        colorAttrs[i++] = ThemeColors.blend(colorSurface, colorPrimary, 1f);
        colorAttrs[i++] = ThemeColors.blend(colorSurface, colorOnSurface, 0.54f);
        colorAttrs[i++] = ThemeColors.blend(colorSurface, colorOnSurface, 0.38f);
        colorAttrs[i] = ThemeColors.blend(colorSurface, colorOnSurface, 0.38f);

        tintList = new ColorStateList(stateSets, colorAttrs);
        return tintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Theme colors are applied only when d_2.b(this) yields null.
        if (useMaterialThemeColors && d_2.b(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        // Passing false hands null to d_2.c; the cached list is kept for a later true.
        d_2.c(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }

}
