package imc.certiscan;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Medication filter: "All medications" or one medication type indicator of the screen's data.
 * Picking one selects it on the screen and closes the dialog; the screen recomputes on dismiss.
 */
public class PackageConfigurationSelectionDialog extends Dialog
{
  private PackageConfigurationSelectionInterface mSelectionInterface;

  public PackageConfigurationSelectionDialog(Activity activity)
  {
    super(activity, R.style.DialogSlideAnim);
    mSelectionInterface = (PackageConfigurationSelectionInterface) activity;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.dialog_package_configuration_selection);

    RadioGroup group = (RadioGroup) findViewById(R.id.medication_selection_group);

    // A screen without a bound service reports "" rather than null; both mean all medications.
    String selected = mSelectionInterface.getSelectedMedicationTypeIndicator();
    addChoice(group, getContext().getString(R.string.all_medications), null, selected == null || selected.isEmpty());

    for (String indicator : mSelectionInterface.getMedicationTypeIndicatorsAvailable())
    {
      String label = mSelectionInterface.getMedicationTypeByMedicationTypeIndicators(indicator);
      addChoice(group, (label != null) ? label : indicator, indicator, indicator.equals(selected));
    }
  }

  /**
   * A null indicator stands for all medications.
   */
  private void addChoice(RadioGroup group, String label, final String indicator, boolean checked)
  {
    RadioButton button = new RadioButton(getContext());
    button.setText(label);
    group.addView(button);
    button.setChecked(checked);

    button.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (indicator == null)
        {
          mSelectionInterface.selectedAllMedicationTypeIndicators(true);
        }
        else
        {
          mSelectionInterface.selectedMedicationTypeIndicator(indicator);
        }

        dismiss();
      }
    });
  }
}
