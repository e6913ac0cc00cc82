package com.branotix.fenvazo.ui.setupwizard.wizardcore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a wizard step that BaseWizardStep keeps across the step's recreation: saved in
 * its instance state and restored when the step is created again.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PersistProperty {
}
