/*
 * Debug switches for this bundle, each pairing a path suffix with the bundle that loads the enum,
 * so fullOption yields the bundle's symbolic name followed by the suffix.
 */
package synetia.spools.debug;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public enum Option implements synetia.common.debug.Option {
    
    debug   ("/debug"),
    spools  ("/debug/spools");
    
    private String fOption;
    
    private Bundle fBundle; 
    
    private Option (String pOption) {
        
        this.fBundle = FrameworkUtil.getBundle (this.getClass ());
        this.fOption = pOption;
    }
    
    public String option () {
        return this.fOption;
    }

    public String fullOption () {
        return this.getBundle ().getSymbolicName () + this.option ();
    }
    
    public Bundle getBundle () {
        return this.fBundle;
    }
    
    @Override
    public Option getMasterSwitch () {
        return Option.debug;
    }

}
