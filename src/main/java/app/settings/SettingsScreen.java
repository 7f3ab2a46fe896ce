/*
 * Builds the root settings menu as a sectioned grid and opens a detail screen for each entry.
 * initLayout fills seven sections with MenuItem rows and then appends one title per section, in
 * the same order the sections were added. Each row gets a name, an icon tinted with a color
 * resource and an ItemAction. A row's selection listener forwards to that action, which creates a
 * new option screen, titles it with the row's name and pushes it through pushScreen. Whenever the
 * view is attached to a window, it relabels the navigation bar's right button.
 */
package app.settings;

import android.content.Context;
import android.util.AttributeSet;

import app.core.Localizer;

import com.welvilin.stopmotionstudio.R;
import app.ui.dialogs.RoundedBadgeRenderer;
import app.ui.dialogs.SectionGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Application settings
 */
public class SettingsScreen extends SectionGridView {

    public SettingsScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the title goes through Localizer here. Row names below are set as literal strings.
        this.setTitle(Localizer.translate("Settings"));
    }

    @Override
    protected void initLayout() {
        // sections is replaced with a new list on every call. sectionTitles, however, is only
        // appended to at the end, so the two lists grow in step in the same order.
        this.sections = new ArrayList<List<MenuItem>>();
        // A single renderer produces every icon. Each call pairs a drawable with a color resolved
        // through this view's context.
        final RoundedBadgeRenderer icf = new RoundedBadgeRenderer(getContext());

        // General
        List<MenuItem> general = new ArrayList<MenuItem>();

        // Tooltips.
        {
            // Every row follows this pattern. The item is final so the anonymous action can
            // capture it, the identifier is null, and the action builds a new screen on each tap
            // instead of keeping one.
            final MenuItem item = new MenuItem(null);
            item.setName("Tooltips");
            item.setIcon(icf.createIcon(R.drawable.baseline_tips_and_updates_white_24, getContext().getColor(R.color.options_light_green)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    OptionPickerView screen = new TooltipSetting(getContext(),null);
                    // getName is read when the action runs, not when the row is built, so the
                    // pushed screen takes whatever name the item holds at tap time.
                    screen.setTitle(item.getName());
                    // pushScreen belongs to the enclosing grid view. The anonymous class calls it
                    // on that outer instance.
                    pushScreen(screen);        
                }
            };
            general.add(item);
        }

        // Crop image.
        {
            // Opens CropImageScreen. Like every screen here, it is created in code with null
            // attributes rather than inflated from a layout.
            final MenuItem item = new MenuItem(null);
            item.setName("Crop image");
            item.setIcon(icf.createIcon(R.drawable.baseline_crop_24, getContext().getColor(R.color.options_green)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    OptionPickerView screen = new CropImageScreen(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            general.add(item);
        }

        // Preview
        {
            // Opens PreviewQualityView under the "Preview" name.
            final MenuItem item = new MenuItem(null);
            item.setName("Preview");
            item.setIcon(icf.createIcon(R.drawable.baseline_preview_24, getContext().getColor(R.color.options_teal)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    OptionPickerView screen = new PreviewQualityView(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            general.add(item);
        }

        // Autoplay
        {
            // The row name "Auto Play" becomes the title of the AutoPlayScreen it opens.
            final MenuItem item = new MenuItem(null);
            item.setName("Auto Play");
            item.setIcon(icf.createIcon(R.drawable.baseline_play_circle_filled_24, getContext().getColor(R.color.options_light_teal)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    OptionPickerView screen = new AutoPlayScreen(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            general.add(item);
        }

        // Library
        {
            // Last row of the first section. It opens LibraryLinkView.
            final MenuItem item = new MenuItem(null);
            item.setName("Library");
            item.setIcon(icf.createIcon(R.drawable.baseline_photo_library_24, getContext().getColor(R.color.options_yellow)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    OptionPickerView screen = new LibraryLinkView(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            general.add(item);
        }

        // The first section holds five rows and is titled "Settings" by the first entry of the
        // title list.
        this.sections.add(general);

        // Configuration
        List<MenuItem> camera = new ArrayList<MenuItem>();

        // Shutter Sound
        {
            // Start of the second section. Its rows open screens for camera behavior, beginning
            // with ShutterSoundSetting.
            final MenuItem item = new MenuItem(null);
            item.setName("Shutter Sound");
            item.setIcon(icf.createIcon(R.drawable.baseline_volume_up_24, getContext().getColor(R.color.options_pink)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    OptionPickerView screen = new ShutterSoundSetting(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            camera.add(item);
        }
        
        // Remote Shutter
        {
            // Opens RemoteShutterSetting.
            final MenuItem item = new MenuItem(null);
            item.setName("Remote Shutter");
            item.setIcon(icf.createIcon(R.drawable.baseline_bluetooth_24, getContext().getColor(R.color.options_deep_orange)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    OptionPickerView screen = new RemoteShutterSetting(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            camera.add(item);
        }
        
        // Image Format
        {
            // Opens ImageFormatScreen. It reuses the yellow tint of the Library row.
            final MenuItem item = new MenuItem(null);
            item.setName("Image Format");
            item.setIcon(icf.createIcon(R.drawable.baseline_image_24, getContext().getColor(R.color.options_yellow)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    OptionPickerView screen = new ImageFormatScreen(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            camera.add(item);
        }

        // Legacy Camera
        {
            // Opens CameraLegacyModeView and closes the second section.
            final MenuItem item = new MenuItem(null);
            item.setName("Legacy Camera");
            item.setIcon(icf.createIcon(R.drawable.baseline_camera_24, getContext().getColor(R.color.options_green)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    OptionPickerView screen = new CameraLegacyModeView(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            camera.add(item);
        }

        // The second section has four rows and gets the second title, "Camera".
        this.sections.add(camera);


        // Theming
        List<MenuItem> theming = new ArrayList<MenuItem>();
        {
            // The third section has two rows, starting with BackgroundScreen.
            final MenuItem item = new MenuItem(null);
            item.setName("Background");
            item.setIcon(icf.createIcon(R.drawable.baseline_color_lens_24, getContext().getColor(R.color.options_deep_orange)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    OptionPickerView screen = new BackgroundScreen(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            theming.add(item);
        }
        
        {
            // Opens IconScreen.
            final MenuItem item = new MenuItem(null);
            item.setName("Icon");
            item.setIcon(icf.createIcon(R.drawable.baseline_icecream_24, getContext().getColor(R.color.options_orange)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    OptionPickerView screen = new IconScreen(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            theming.add(item);
        }
        // The third section is titled "Appearance" in the title list; the local name theming does
        // not appear on screen.
        this.sections.add(theming);

        // Preferences
        List<MenuItem> preferences = new ArrayList<MenuItem>();
        {
            // The fourth section's rows open ProjectNameView, AspectRatioView, SpeedScreen and
            // QualitySetting, in that order.
            final MenuItem item = new MenuItem(null);
            item.setName("Name");
            item.setIcon(icf.createIcon(R.drawable.baseline_article_24, getContext().getColor(R.color.options_light_green)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    OptionPickerView screen = new ProjectNameView(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            preferences.add(item);
        }
        {
            final MenuItem item = new MenuItem(null);
            item.setName("Aspect Ratio");
            item.setIcon(icf.createIcon(R.drawable.baseline_aspect_ratio_24, getContext().getColor(R.color.options_light_teal)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    OptionPickerView screen = new AspectRatioView(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            preferences.add(item);
        }
        {
            final MenuItem item = new MenuItem(null);
            item.setName("Speed");
            item.setIcon(icf.createIcon(R.drawable.baseline_speed_24, getContext().getColor(R.color.options_teal)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    OptionPickerView screen = new SpeedScreen(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            preferences.add(item);
        }
        {
            final MenuItem item = new MenuItem(null);
            item.setName("Quality");
            item.setIcon(icf.createIcon(R.drawable.baseline_camera_enhance_24, getContext().getColor(R.color.options_yellow)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    OptionPickerView screen = new QualitySetting(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            preferences.add(item);
        }
        // The fourth section has four rows and the title "Preferences".
        this.sections.add(preferences);

        List<MenuItem> purchase = new ArrayList<MenuItem>();

        // Purchase
        {
            // Opens ProUpgradeView.
            final MenuItem item = new MenuItem(null);
            item.setName("Purchase");
            item.setIcon(icf.createIcon(R.drawable.baseline_shopping_cart_24, getContext().getColor(R.color.options_orange)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    OptionPickerView screen = new ProUpgradeView(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            purchase.add(item);
        }

        // Activate
        {
            // The "Activate" row opens ProFeatureInfoView.
            final MenuItem item = new MenuItem(null);
            item.setName("Activate");
            item.setIcon(icf.createIcon(R.drawable.baseline_vpn_key_24, getContext().getColor(R.color.options_deep_orange)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    OptionPickerView screen = new ProFeatureInfoView(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            purchase.add(item);
        }
        // The fifth section has two rows and the title "Purchase".
        this.sections.add(purchase);

        // Reset
        List<MenuItem> reset = new ArrayList<MenuItem>();
        {
            // This is the only row in its section. It opens ResetAllSetting.
            final MenuItem item = new MenuItem(null);
            item.setName("Reset");
            item.setIcon(icf.createIcon(R.drawable.baseline_restart_alt_24, getContext().getColor(R.color.options_red)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    OptionPickerView screen = new ResetAllSetting(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            reset.add(item);
        }
        // The sixth section has one row and the title "Reset".
        this.sections.add(reset);

        // About
        List<MenuItem> about = new ArrayList<MenuItem>();

        // About
        {
            final MenuItem item = new MenuItem(null);
            item.setName("About");
            item.setIcon(icf.createIcon(R.drawable.baseline_info_24, getContext().getColor(R.color.options_teal)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    // The "About" row opens DeviceInfoScreen, the diagnostics text screen.
                    OptionPickerView screen = new DeviceInfoScreen(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            about.add(item);
        }

        // Acknowledgement
        {
            final MenuItem item = new MenuItem(null);
            item.setName("Acknowledgement");
            item.setIcon(icf.createIcon(R.drawable.baseline_acknowledgement_24, getContext().getColor(R.color.options_light_teal)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    // Opens AcknowledgementScreen, which shows the fixed acknowledgement text.
                    OptionPickerView screen = new AcknowledgementScreen(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            about.add(item);
        }

        // Help
        {
            final MenuItem item = new MenuItem(null);
            item.setName("Help");
            item.setIcon(icf.createIcon(R.drawable.baseline_help_24, getContext().getColor(R.color.options_pink)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    // Opens HelpScreen.
                    OptionPickerView screen = new HelpScreen(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            about.add(item);
        }

        // Share
        {
            final MenuItem item = new MenuItem(null);
            item.setName("Share");
            item.setIcon(icf.createIcon(R.drawable.baseline_share_24, getContext().getColor(R.color.options_orange)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    // Opens ShareSetting.
                    OptionPickerView screen = new ShareSetting(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            about.add(item);
        }
        
        // Privacy Policy
        {
            final MenuItem item = new MenuItem(null);
            item.setName("Privacy Policy");
            item.setIcon(icf.createIcon(R.drawable.baseline_policy_24, getContext().getColor(R.color.options_deep_orange)));
            item.action = new ItemAction() {
                @Override
                public void perform() {
                    // Last row of the menu. It opens PrivacyPolicyScreen.
                    OptionPickerView screen = new PrivacyPolicyScreen(getContext(),null);
                    screen.setTitle(item.getName());
                    pushScreen(screen);        
                }
            };
            about.add(item);
        }


        // The seventh and final section has five rows.
        this.sections.add(about);

        // Seven titles for the seven sections, listed in the order the sections were added above.
        // Adding, removing or moving a section means changing this list at the same position.
        // addAll appends, so any titles already in the list stay.
        this.sectionTitles.addAll(Arrays.asList("Settings","Camera","Appearance","Preferences","Purchase","Reset","About"));
    }

    /**
     * A row of the menu; the grid runs its action when it is tapped.
     */
    static class MenuItem extends ConfigItem {
        /**
         * Set after construction. The listener below reads it only when it fires, so it must be
         * assigned before the row can be selected, or the call throws a NullPointerException.
         */
        ItemAction action;

        MenuItem(Object identifier) {
            super(identifier);
            // The lambda reads this.action each time it runs rather than capturing the value now.
            // Reassigning action therefore changes what a tap does.
            this.selectionListener = () -> this.action.perform();
        }
    }

    /**
     * One-method callback that each row uses to open its screen.
     */
    interface ItemAction {
        void perform();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every time the view is attached to a window, the bar's right button is relabeled with
        // the translated "Done".
        this.getNavigationController().getNavigationBar().getRightButton().setText(Localizer.translate("Done"));
    }
}
