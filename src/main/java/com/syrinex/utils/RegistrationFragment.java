/*
 * Provides an abstract fragment base for a form whose input views are registered with validation
 * rules, and reports whether the whole form is valid. Each registered view is wrapped in a
 * RegistrationField, which listens to its widget while checks are enabled, records a valid flag
 * and shows an error next to the view. The RegistrationFields collection observes every wrapper,
 * recomputes whether all of them are valid and passes that Boolean to its own observers. The
 * fragment observes the collection only between onResume and onPause, so concrete subclasses must
 * supply update() and toggleEditability(). A registration-mode flag decides which host activity
 * interface is required, and it must be set through setInRegistration or restored from saved state
 * before onActivityCreated.
 */
package com.syrinex.utils;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.syrinex.Application;
import com.syrinex.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class RegistrationFragment extends Fragment implements Observer {

    /**
     * Whether the form's inputs accept edits. Subclasses read it in toggleEditability(), which
     * setEditable calls after storing the flag; restoring saved state changes the flag without
     * calling it.
     */
    private boolean editable = true;
    public void setEditable(boolean editable) {
        this.editable = editable;
    	toggleEditability();
    }
    
    
    // Saves the state of the fragment before destroying/recreating it (e.g. screen rotations, etc)
	@Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are the ones restoreSavedInstanceState looks up, so renaming one side alone
        // drops that flag when the fragment is recreated.
        outState.putBoolean("inRegistration", inRegistration);
    	outState.putBoolean("editable", editable);
        super.onSaveInstanceState(outState);
    }

	/**
	 * Restores the fragment's state from a saved instance.
	 * @param savedInstanceState 
	 * 			A Bundle containing the fragments state
	 */
	private void restoreSavedInstanceState(Bundle savedInstanceState) {
        // A null bundle leaves both flags unchanged, and a missing key keeps the current value.
        // Calling this from several lifecycle callbacks just copies the same saved values again.
        if(savedInstanceState != null) {
	        if (savedInstanceState.containsKey("editable")) {
	        	editable = savedInstanceState.getBoolean("editable");
	        }
	        if (savedInstanceState.containsKey("inRegistration")) {
				inRegistration = savedInstanceState.getBoolean("inRegistration");
			}
        }
	}
	
	
	/** 
	 * Place each component on the right state
	 */
	protected abstract void toggleEditability();

	@Override
    public LayoutInflater getLayoutInflater(Bundle savedInstanceState)
    {
        // Restores the flags here as well, so they are already in place while the fragment's views
        // are being inflated.
        restoreSavedInstanceState(savedInstanceState);
        return super.getLayoutInflater(savedInstanceState);
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {    	
		super.onCreate(savedInstanceState);
		// Reapply the editability status
        restoreSavedInstanceState(savedInstanceState);
    }
    
    @Override
    public void onInflate(Activity activity, AttributeSet attrs,
    		Bundle savedInstanceState) {
    	super.onInflate(activity, attrs, savedInstanceState);
		// Reapply the editability status
        restoreSavedInstanceState(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
    		ViewGroup container, Bundle savedInstanceState) {
		// Reapply the editability status
        restoreSavedInstanceState(savedInstanceState);
    	return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
		// Reapply the editability status
        restoreSavedInstanceState(savedInstanceState);
    }
    
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
    	super.onViewStateRestored(savedInstanceState);
		// Reapply the editability status
        restoreSavedInstanceState(savedInstanceState);
    }
    
    
    public boolean isEditable() {
    	return editable;
    }
    
    /**
     * Null until setInRegistration or a restored bundle supplies it. While it is null,
     * isInRegistration, onActivityCreated and onStart throw.
     */
    private Boolean inRegistration;
    protected void setInRegistration(boolean value) {
		inRegistration = value;
	}
    protected boolean isInRegistration() {
		if(inRegistration == null)
			throw new IllegalStateException("Registration context not set yet.");
    	return inRegistration;
	}
    
    /** 
     * Gets a cast of the Activity implementing the Registration steps
     */
    protected OnRegistrationStepEventListener getRegistrationActivity() {
    	// Requires registration mode and a host that implements OnRegistrationStepEventListener.
    	// Each failed check throws IllegalStateException rather than returning null.
    	if(!inRegistration)
    		throw new IllegalStateException("Registration Activity can only accessed by an 'in registration' fragment.");
		if(!(getActivity() instanceof OnRegistrationStepEventListener))
    		throw new IllegalStateException("Enabling registration requires an activity implementing OnRegistrationStepEventListener");
		return ((OnRegistrationStepEventListener)getActivity());
    }
    
    /**
     * Gets a casted version of the activity implementing the Service steps
     */
    protected OnServiceEventListener getServiceActivity() {
    	// Mirror of getRegistrationActivity: it works only outside registration mode and only with
    	// an OnServiceEventListener host.
    	if(inRegistration)
    		throw new IllegalStateException("Service Activity can only accessed by an not 'in registration' fragment.");
		if(!(getActivity() instanceof OnServiceEventListener))
    		throw new IllegalStateException("Disabling registration requires an activity implementing OnRegistrationEventListener");
		return ((OnServiceEventListener)getActivity());
    }

	/**
	 * Gets a casted version of the activity implementing progressbar
	 * @return  A casted version of the current activity implementing progressbar or null
	 */
	protected ProgressBar getActivityProgressBar() {
		// Returns null rather than throwing when the host does not implement
		// ProgressEnabledActivity, so callers must check the result.
		Activity activity = getActivity();
		if (activity instanceof ProgressEnabledActivity) {
			return ((ProgressEnabledActivity) activity).getProgressBar();
		}
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Checks the host against the mode as soon as the activity exists. A fragment placed in
		// the wrong activity therefore fails here with IllegalAccessError, instead of at its first
		// getRegistrationActivity or getServiceActivity call.
		if(isInRegistration() && !(getActivity() instanceof OnRegistrationStepEventListener)) {
			throw new IllegalAccessError("RegistrationStepFragments [IN REGISTRATION] can only be included in OnRegistrationStepEventListener enabled activities.");
		} else if (!isInRegistration() && !(getActivity() instanceof OnServiceEventListener)) {
			throw new IllegalAccessError("RegistrationStepFragments [NO REGISTRATION] can only be included in OnRegistrationEventListener enabled activities.");
		}

	}
	
	@Override
    public void onStart() {
		super.onStart();
		if(inRegistration == null) throw new IllegalStateException("Registration context is required before starting the fragment."); 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Observing the collection and attaching widget listeners only while resumed keeps
		// validation events from reaching a paused fragment.
		addRegistrationValidObserver(this);
		fields.setEnableValidationChecks(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Reverses onResume: update() stops being called and the widget listeners are detached,
		// but each field keeps its last valid flag.
		deleteRegistrationValidObserver(this);
		fields.setEnableValidationChecks(false);
	}
	
	
	
	/**
	 * Factory methods for the Validation rules passed to addRegistrationField. Each rule receives
	 * the widget and returns whether its current state is acceptable.
	 */
	public static final class FVF {
		public static interface Validation<T extends View> {
			public boolean validationOperation(T field);
		}

	/**
		 * Always validate
		 */
		public static <T extends View> Validation<T> alwaysValid() {
			return new Validation<T>() {
	
				@Override
				public boolean validationOperation(T field) {
					return true;
				}
	
			};
		};
		
		
	/**
		 * Creates a validation rule based on a pattern comparison (field text VS pattern).
	 * If there is a match, then we get that the field is valid.
		 */
		private static final Map<String, Pattern> patternCache = new HashMap<String, Pattern>();
		/**
		 * Compiles the pattern lazily on first validation and stores it in patternCache under its
		 * source string, so later keystrokes reuse the compiled Pattern.
		 */
		public static <T extends TextView> Validation<T> newPattern(final String pattern) {
			return new Validation<T>() {
	
				@Override
				public boolean validationOperation(T field) {
					if (!patternCache.containsKey(pattern)) {
						patternCache.put(pattern, Pattern.compile(pattern));
					}
					Pattern p = patternCache.get(pattern);
					// matches() requires the whole text to fit the pattern. With "[0-9]+", "123"
					// passes, while "12a" and an empty field fail.
					return p.matcher(field.getText().toString()).matches();
				}
	
			};
		};
	
		/**
		 * Creates a validation rule based on if a checkbox state is 'checked' or 'unChecked'.
	 * Returns valid if it is checked, else false;
		 */
		public static <T extends CheckBox> Validation<T> checkRequired() {
			return new Validation<T>() {
	
				@Override
				public boolean validationOperation(T field) {
					return field.isChecked();
				}
	
			};
		}
	
		/**
		 * Lets you create your own validation function with custom rules using the Predicate Interface
		 */
		public static <T extends View> Validation<T> newGenericValidation(final Predicate<T> predicate) {
			return new Validation<T>() {
				@Override
				public boolean validationOperation(T field) {
					// The rule's result is exactly the result of the predicate's apply method on
					// the widget.
					return predicate.apply(field);
				}
	
			};
		}
	}
	
	
	public static interface ProgressEnabledActivity {
		/**
		 * Allows to control the activity specific progressBar
		 * @return 	The ProgressBar component 
		 */
		public ProgressBar getProgressBar();
	}
	
	/**
	 * Every activity using registration steps must support this interface.
	 */
	public static interface OnRegistrationStepEventListener {
		/**
		 * Triggered when the registration needs to refresh the current step values.
		 */
		public void refreshCurrentStep();
		
		
		public void onCompletedRegistration();
		public void onSkipRegistration();
		public void registerOptedInServices(Set<Integer> services);
	}
	/**
	 * Every activity using service steps must support this interface
	 */
	public static interface OnServiceEventListener {
		public void onLogout();
		public void toggleEditability(boolean editable);
	}
	/**
	 * Base <i>marker</i> interface.
	 */
	public static interface OnRegistrationEventListener {
	}
	

	/***************************************************
	 * RegistrationFields Extension 
	 ****************************************************/
	private RegistrationFields fields = new RegistrationFields();
	
	
    /**
     * Registers a view that never blocks the form: its rule always passes and it starts out valid.
     */
    public <T extends View> void addRegistrationField(T nonRequiredField, TextView label) {
    		fields.add(nonRequiredField, label);
    };
    
    public <T extends View> void addRegistrationField(T field, TextView label, FVF.Validation<T> validation, String invalidMessage) {
    	fields.add(field, label, validation, invalidMessage);
    };
    /**
     * prefilled marks the field valid at once, for views that already hold acceptable data.
     * Without it, the field counts as invalid until its widget fires a change event.
     */
    public <T extends View> void addRegistrationField(T field, TextView label, FVF.Validation<T> validation, String invalidMessage, boolean prefilled) {
    	fields.add(field, label, validation, invalidMessage, prefilled);
    };
    
    /**
     * Removes every entry that wraps this view, and the form is revalidated after each removal.
     */
    public <T extends View> void removeRegistrationField(T field) {
    	fields.remove(field);
    };
    
    /**
     * Returns the first entry whose view equals the argument, or null if there is none.
     */
    public <T extends View> RegistrationFields.RegistrationField getRegistrationField(T field) {
    	return fields.get(field);
    };
    
    
    private void addRegistrationValidObserver(Observer observer) {
    	fields.addObserver(observer);
    };
    
    private void deleteRegistrationValidObserver(Observer observer) {
    	fields.deleteObserver(observer);
    };
    
    
    protected void registerScrollListener(final ScrollView sv)
    {
    }
    
    protected void registerOutClickListenere(View root) {
    }
    
    
    /**
     * Hides the keyboard only when the input method is accepting text, using the window token of
     * the currently focused view in the host activity.
     */
    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);
        }
    }
    
    
	/**
	 * Keeps the registered fields in insertion order, observes each one and republishes their
	 * combined validity. validForm is true only when every field reports valid, and an empty list
	 * counts as valid.
	 */
	public class RegistrationFields extends Observable implements Observer {
		private final List<RegistrationField> fields = new LinkedList<RegistrationField>();
		private boolean validForm = false;
		/**
		 * Stops at the first invalid field. Observers are notified with the Boolean on every call,
		 * even when the result has not changed. Example: a field built with two arguments (valid)
		 * plus one built with four arguments and never validated gives false.
		 */
		public void revalidate() {
			boolean valid = true;
			Iterator<RegistrationField> i = fields.iterator();
			while(i.hasNext()) {
				RegistrationField field = i.next();
				if(!field.isValid()) {
					valid = false;
					break;
				}
			}
			validForm = valid;
			this.setChanged();
			this.notifyObservers(validForm);
			this.clearChanged();
		}
		
		
		public <T extends View> boolean add(T field, TextView label, FVF.Validation<T> validation, String invalidMessage, boolean prefilled) {
			RegistrationField<T> object = new RegistrationField<T>(field, label, validation, invalidMessage, prefilled);
	    	return add(object);
	    };
	    
	    public <T extends View> boolean add(T field, TextView label, FVF.Validation<T> validation, String invalidMessage) {
	    	RegistrationField<T> object = new RegistrationField<T>(field, label, validation, invalidMessage);
	    	return add(object);
	    };
	    
	    public <T extends View> boolean add(T nonRequiredField, TextView label) {
	    	RegistrationField<T> object = new RegistrationField<T>(nonRequiredField, label);
	    	return add(object);
	    };
	
		public boolean add(RegistrationField object) {
			// Observation is set up and the widget listener follows checkEnabled, so a field added
			// while the fragment is resumed is watched at once. Adding a view type that has no
			// listener branch throws UnsupportedOperationException here, whether or not checks are
			// enabled. The list accepts the same object twice.
			object.addObserver(this);
	    	boolean res = fields.add(object);
			object.setEnableValidationCheck(checkEnabled);
	    	revalidate();
	    	return res;
		}
		
		/**
		 * Detaches this collection from every field before dropping them, and leaves the widget
		 * listeners as they are. Afterwards the empty form revalidates as valid, and observers
		 * receive true.
		 */
		public void clear() {
			Iterator<RegistrationField> i = fields.iterator();
			while(i.hasNext()) {
				RegistrationField field = i.next();
				field.deleteObserver(this);
			}
			fields.clear();
			revalidate();
		}
		
		public boolean contains(RegistrationField object) {
			return fields.contains(object);
		}
		
		public boolean containsAll(@NonNull Collection<?> collection) {
			return fields.containsAll(collection);
		}
		
		public <T extends View> RegistrationField get(T field) {
			Iterator<RegistrationField> i = fields.iterator();
			RegistrationField match = null;
			while(i.hasNext()) {
				RegistrationField other = i.next();
				if(other.getField().equals(field)) {
					match = other;
					break;
				}
			}
			return match;
		}
		
		public int indexOf(RegistrationField object) {
			return fields.indexOf(object);
		}
		
		public boolean isEmpty() {
			return fields.isEmpty();
		}
		
		@NonNull
		public Iterator<RegistrationField> iterator() {
			return fields.iterator();
		}
		
		public int lastIndexOf(RegistrationField object) {
			return fields.lastIndexOf(object);
		}
		
		public ListIterator<RegistrationField> listIterator() {
			return fields.listIterator();
		}
		
		public <T extends View> boolean remove(T field) {
			boolean modified = false;
			// Iterate over a copy, since remove(f) modifies the list
			Iterator<RegistrationField> i = new LinkedList<RegistrationField>(fields).iterator();
			while(i.hasNext()) {
				RegistrationField f = i.next();
				if(f.getField().equals(field)) {
					remove(f);
					modified = true;
				}
			}
			return modified;
		}
		
		public boolean remove(RegistrationField object) {
			// Only the first matching entry leaves the list, yet this collection stops observing
			// the object completely. The widget listener stays attached, so later changes still
			// update the field but no longer reach the form.
			object.deleteObserver(this);
			boolean res = fields.remove(object);
			revalidate();
			return res;
		}
		
		public int size() {
			return fields.size();
		}
	
	
	
		/**
		 * Called by any field after setValid, so one widget change leads to one form-wide
		 * revalidation and notification.
		 */
		@Override
		public void update(Observable observable, Object data) {
			revalidate();
		}
		
		
	
		/**
		 * Wraps one view together with its label, rule and error text. valid has three states:
		 * null means no event has validated the field yet, and isValid treats that as false.
		 */
		public final class RegistrationField<T extends View> extends Observable {
			private final T field;
			private final TextView label;
			private final String invalidMessage;
			private final FVF.Validation<T> validator;
			private Boolean valid = null;
			private String labelNormalText = null;
			/**
			 * The listener attached to the widget. It is created once and reused on later enables,
			 * so the same TextWatcher instance can be removed again; its type depends on the
			 * widget class.
			 */
			private Object validationCallback = null;
			
			public RegistrationField(T field, TextView label, FVF.Validation<T> validator, String invalidMessage) {
				this.field = field;
				this.label = label;
				this.invalidMessage = invalidMessage;
				this.validator = validator;
			}
			
			public RegistrationField(T field, TextView label, FVF.Validation<T> validator, String invalidMessage, boolean isPrefilled) {
				this.field = field;
				this.label = label;
				this.invalidMessage = invalidMessage;
				this.validator = validator;
				// Calls setValid from the constructor, before any observer is attached, so the
				// only visible effect is clearing the error on a TextView.
				if(isPrefilled) setValid(true); 
			}
			
			public RegistrationField(T field, TextView label) {
				this.field = field;
				this.label = label;
				this.invalidMessage = "";
				this.validator = FVF.alwaysValid();
				// Set directly rather than through setValid, so the widget and the label are left
				// untouched.
				this.valid = true;
			}
			
			public T getField() {
				return field;
			}
			
			public boolean isValid() {
				return valid != null ? valid : false;
			}
			
			
			/**
			 * Updates the widget or label first, then notifies the owning collection, which
			 * recomputes the whole form.
			 */
			public void setValid(boolean valid) {
				this.valid = valid;
				displayInvalidMessage();
				this.setChanged();
				this.notifyObservers();
				this.clearChanged();
			}
	
			
			private String getInvalidMessage() {
				// A null or empty message falls back to the app's generic
				// registration_field_not_valid string.
				return this.invalidMessage != null && !this.invalidMessage.isEmpty() ? invalidMessage : Application.getInstance().getApplicationContext().getString(R.string.registration_field_not_valid);			
			}
			
			
			
	        private void displayInvalidMessage() {
				// TextView subclasses, including EditText and check boxes, show the message
				// through setError. Other views, such as RadioGroup and Spinner, get the message
				// appended to their label.
				if(this.field instanceof TextView) {
					TextView textField = (TextView)this.field;
					if(!isValid()){
						textField.setError(getInvalidMessage());
					}else {
						textField.setError(null);
					}
				} else {
					if(!isValid()){
						// The label's original text is saved as HTML only when the field first
						// turns invalid. Repeated invalid results rebuild the label from that copy
						// instead of appending the message again; turning valid restores the text
						// and clears the copy.
						if(labelNormalText == null) labelNormalText = Html.toHtml(new SpannedString(label.getText()));
						label.setText(Html.fromHtml(labelNormalText + " <![CDATA[<font color='#F44336'>" + getInvalidMessage() +"</font>]]>"));
	    			}else {
	    				if(labelNormalText != null)label.setText(Html.fromHtml(labelNormalText));
	    				labelNormalText = null;
	    			}
				}
				
			}
		
			/**
			 * Hides or shows the label along with the view. Validity is unaffected, so a hidden
			 * invalid field still blocks the form.
			 */
			public void setVisibility(int visibility) {
				field.setVisibility(visibility);
				label.setVisibility(visibility);
			}
			
			
			
			/**
			 * Chooses the listener by widget class, testing the classes in this order. Each
			 * listener re-runs the rule and passes the result to setValid. Enabling does not
			 * validate right away, so the state stays as it is until the user changes the widget.
			 */
			private void setEnableValidationCheck(boolean enable) {
				if(this.field instanceof EditText) {
					EditText field = (EditText) this.field;
					if(enable) {
						TextWatcher callback;
						if(validationCallback == null) {

							 callback = new TextWatcher() {

						    	@Override
						    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						    	}
						
						
						    	@Override
						    	public void onTextChanged(CharSequence s, int start, int before, int count) {
						    	}
						
						
						    	@Override
						    	public void afterTextChanged(Editable s) {
						    		setValid(RegistrationField.this.validator.validationOperation(RegistrationField.this.field));
						    	}
						    };
						} else {
							callback = (TextWatcher) validationCallback;
						}
						field.addTextChangedListener(callback);
						validationCallback = callback;
					} else {
						// Removes only the cached watcher; any other TextWatchers on the EditText
						// stay attached.
						field.removeTextChangedListener((TextWatcher) validationCallback);
					}
				} else if (this.field instanceof CompoundButton) {
					CompoundButton field = (CompoundButton) this.field;
					if(enable) {
						CompoundButton.OnCheckedChangeListener callback;
						if(validationCallback == null) {
							callback = new CompoundButton.OnCheckedChangeListener() {
								
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						    		setValid(RegistrationField.this.validator.validationOperation(RegistrationField.this.field));									
								}
							};
						} else {
							callback = (CompoundButton.OnCheckedChangeListener) validationCallback;
						}
						// A CompoundButton holds a single checked-change listener, so enabling
						// replaces any listener set elsewhere and disabling clears it to null. The
						// RadioGroup and Spinner branches behave the same way.
						field.setOnCheckedChangeListener(callback);
						validationCallback = callback;
					} else {
						field.setOnCheckedChangeListener(null);
					}
				} else if (this.field instanceof RadioGroup) {
					RadioGroup field = (RadioGroup) this.field;
					if(enable) {
						RadioGroup.OnCheckedChangeListener callback;
						if(validationCallback == null) {
							callback = new RadioGroup.OnCheckedChangeListener() {
								
								@Override
								public void onCheckedChanged(RadioGroup group, int checkedId) {
						    		setValid(RegistrationField.this.validator.validationOperation(RegistrationField.this.field));
								}
							};
						} else {
							callback = (RadioGroup.OnCheckedChangeListener) validationCallback;
						}
						field.setOnCheckedChangeListener(callback);
						validationCallback = callback;
					} else {
						field.setOnCheckedChangeListener(null);
					}
				} else if (this.field instanceof Spinner) {
					Spinner field = (Spinner) this.field;
					if(enable) {
						AdapterView.OnItemSelectedListener callback;
						if(validationCallback == null) {
							callback = new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
									setValid(RegistrationField.this.validator.validationOperation(RegistrationField.this.field));
								}

								@Override
								public void onNothingSelected(AdapterView<?> parent) {
									// Clearing the selection also re-runs the rule, so a rule can
									// fail a Spinner that has nothing chosen.
									setValid(RegistrationField.this.validator.validationOperation(RegistrationField.this.field));
								}
							};
						} else {
							callback = (AdapterView.OnItemSelectedListener) validationCallback;
						}
						field.setOnItemSelectedListener(callback);
						validationCallback = callback;
					} else {
						field.setOnItemSelectedListener(null);
					}
				} else {
					// Thrown for any view type outside the four branches above, such as a plain
					// TextView, even when enable is false.
					throw new UnsupportedOperationException("This field is not supported for validation.");
				}
			}
		}
		
		/**
		 * Holds the last value passed to setEnableValidationChecks. It starts false, so fields
		 * added before onResume get no listener until the fragment resumes.
		 */
		private boolean checkEnabled;
		public void setEnableValidationChecks(boolean enable) {
			this.checkEnabled = enable;
			Iterator<RegistrationField> i = fields.iterator();
			while(i.hasNext()) {
				RegistrationField t = i.next();
				t.setEnableValidationCheck(enable);
			}
		}

	}
}
