/*
 * Abstract base for graph renderers that holds the shared zoom and pan state: horizontal scale,
 * pan position as a percent of the scaled width, gesture flags and the inertia Timer. Subclasses
 * supply the geometry through setDimensions, setPann, doZoom and enertiaFrictionModifyer. Gesture
 * code drives initPann then pann, initZoom then doZoom, and the inertia calls. Event data comes
 * from a TagCardActivityInterface, with an empty fallback when none is set.
 */
package imc.gui.graphs.renderer;

import imc.compliance.treatment_regimen.MedicEventStore;
import imc.compliance.treatment_regimen.PackageConfig;
import imc.compliance.treatment_regimen.TreatmentRegimen;
import imc.compliance.types.ComplianceUnitType;
import imc.gui.cardlayout.TagCardActivityInterface;
import imc.gui.graphs.histogram_activity.compliance.ComplianceLimits;
import imc.tag.MedicDoseEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

public abstract class Renderer {

  public final static float TRUE_SCALE = 1;
  private Timer timer;
  private float mGraphHeight = 0;
  private float mGraphWidth = 0;
  private boolean zooming = false;
  protected float lastZoomDistance = 0;
  protected float scailX = TRUE_SCALE;
  private float lastPannX = 0;
  private boolean panning = false;
  protected float pannX = 0;
  private boolean panning_enabled = true;
  private boolean zooming_enabled = true;
  private float lastRecordedDistance =0;

  /**
   * Fallback data source that returns empty lists, NOT_DEFINED, false, 0 or null, so
   * getEventDataInterfase returns an object even with no source set.
   */
  class DefaultEventDataInterfase implements TagCardActivityInterface {

    @Override
    public ArrayList<MedicDoseEvent> getEventList() {
      return new ArrayList<>();
    }

    @Override
    public ComplianceUnitType getCompliance(MedicDoseEvent currD) {
      return ComplianceUnitType.NOT_DEFINED;
    }

    @Override
    public ArrayList<MedicDoseEvent> getEventsOnDay(int year, int month, int day) {
      return new ArrayList<>();
    }

    @Override
    public PackageConfig.DoseConfigurationRow getDoseConfig(MedicDoseEvent e) {
      return null;
    }

    @Override
    public int getMedicationTypeIndex(MedicDoseEvent e) {
      return 0;
    }

    @Override
    public boolean isFirstLastTimestampValid() {
      return false;
    }

    @Override
    public DateTime getLastEventTimestamp() {
      return null;
    }

    @Override
    public DateTime getFirstEventTimestamp() {
      return null;
    }

    @Override
    public List<TreatmentRegimen> getAllTreatmentRegimen() {
      return new ArrayList<>();
    }

    @Override
    public ArrayList<MedicEventStore.SchedualedMedicationWindow> getSchedualedBlistersOnDay(int year, int month, int day) {
      return null;
    }

    @Override
    public String getSelectedMedicationTypeIndicator() {
      return null;
    }

    @Override
    public ArrayList<ComplianceLimits> getComplianceLimmits(Date date) {
      return new ArrayList<>();
    }
  }

  private TagCardActivityInterface mEventDataInterfase = null;
  public void setEventDataInterfase(TagCardActivityInterface eventDataInterfase) {
    mEventDataInterfase = eventDataInterfase;
  }

  public Renderer(TagCardActivityInterface eventDataInterfase) {
    mEventDataInterfase = eventDataInterfase;
  }

  protected abstract void setPann(float lastRecordedDistance);

  protected abstract float enertiaFrictionModifyer(float distance);

  protected abstract void doZoom(float spacing, float pX, float pY);




  public TagCardActivityInterface getEventDataInterfase() {
    if ( mEventDataInterfase != null ) {
      return mEventDataInterfase;
    } else {
      // A new fallback is created on every call while no source is set.
      return new DefaultEventDataInterfase();
    }
  }

  public void init(){
    setDimensions();
  }

  /**
   * Stores the size, then lets the subclass recompute its layout.
   */
  public void setDimensions(float mGraphHeight, float mGraphWidth) {
    this.mGraphHeight = mGraphHeight;
    this.mGraphWidth = mGraphWidth;

    setDimensions();
  }

  public float getScaledGraphWidth(){
    // Width after zoom: a 400-pixel graph at scale 2 is 800 wide.
    return getGraphWidth() * getScailX();
  }
  public float getGraphWidth(){
    return mGraphWidth;
  }
  public float getGraphHeight() {
    return mGraphHeight;
  }

  protected abstract void setDimensions();

  public void initZoom(float spacing) {
    // Only the first call of a gesture records the baseline spacing; repeat calls while zooming
    // are ignored, as are calls made with zoom disabled.
    if (!zooming && zooming_enabled) {
      lastZoomDistance = spacing;
      zooming = true;
    }
  }

  public void stopZooming() {
    zooming = false;
  }

  public boolean isZooming() {
    return zooming;
  }

  public void setScailX(float scailX) {
    // Infinite or NaN scales fall back to 1, so later width math stays finite.
    if ( scailX == java.lang.Float.NEGATIVE_INFINITY
       || scailX == java.lang.Float.POSITIVE_INFINITY
       || Float.isNaN(scailX) ) scailX = Renderer.TRUE_SCALE;
    this.scailX = scailX;
  }
  public float getScailX() {
    return scailX;
  }

  public void initPann(float x) {
    if (!panning && panning_enabled) {
      // Clearing the last distance means a tap with no movement leaves the inertia at 0.
      lastRecordedDistance =0;
      lastPannX = x;
      panning = true;
    }
  }


  public void pann(float x) {
    // The distance is positive when the finger moves left: going from x 100 to 90 gives 10, which
    // the subclass applies as a pan delta.
    lastRecordedDistance = lastPannX - x;
    lastPannX = x;
    setPann(lastRecordedDistance);
  }

  public float getRealPann(){
    // Converts the percent into pixels: 25 percent of an 800-pixel scaled width is 200.
    return getPannPannercent() * getScaledGraphWidth() / 100f;
  }

  public void setPannPannercent(float pannX){
    // Negative percents clamp to 0; setPann(0) then lets the subclass apply the new position
    // without a delta.
    if ( pannX >= 0.0f ) {
      this.pannX = pannX;
    } else {
      this.pannX = 0.0f;
    }
    setPann(0);
  }

  public float getPannPannercent() {
    return pannX;
  }

  /**
   * One inertia step: records d, pans by it and returns the subclass's reduced distance for the
   * next step.
   */
  public float enertiaPann(float d){
    lastRecordedDistance = d;

    setPann(d);

    return enertiaFrictionModifyer(d);
  }

  public void stopPanning() {
    panning = false;
  }

  public boolean isPanning() {
    return panning;
  }

  protected void cancelEnertiaScroll() {
    // Cancels only the Timer created by the latest initEnertiaScroll.
    if(timer!=null)timer.cancel();
  }

  public float getLastRecordedDistance() {
    return lastRecordedDistance;
  }

  public void initEnertiaScroll(TimerTask enertiaScrollTask) {
    // Each scroll gets a new Timer that runs the task at once and then every 10 ms.
    timer = new Timer();
    timer.schedule(enertiaScrollTask, 0, 10);
  }

  public void disableZoom() {
    // Gates only initZoom; a zoom already under way continues until stopZooming.
    this.zooming_enabled = false;
  }
  public void enableZoom(){
    this.zooming_enabled = true;
  }
  public void disablePann(){
    this.panning_enabled = false;
  }
  public void enablePann(){
    this.panning_enabled = true;
  }

}
