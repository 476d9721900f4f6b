package com.valtarex.alterpath.nmm.common;

import com.valtarex.alterpath.common.to.UnitUCTO;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Proxy handler that forwards each call to the target and logs how long it took.
 */
public class TimerInvocationHandler implements InvocationHandler {
	private Object target;
	private Logger logger;

	public TimerInvocationHandler(Object target) {
		this.target = target;
		String cls = target.getClass().getName();
		// remove package
		int idx = cls.lastIndexOf(".");
		if ( idx>=0 ) {
			cls = cls.substring(idx + 1);
		}
		// For example, base logger "nmm" and target com.x.Foo give logger "nmm.Foo".
		logger = Logger.getLogger( LoggerUtil.getLogger().getName() + "." + cls );
	}

	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		long S = System.currentTimeMillis();
		// Exceptions from the target come back wrapped in InvocationTargetException; the target's
		// own exception is rethrown, so the proxy's caller gets what the interface declares.
		try {
			// execute method
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			// Timing is taken in finally, so calls that throw are logged too.
			long E = System.currentTimeMillis();
			String cls = method.getDeclaringClass().getName();
			// remove package
			int idx = cls.lastIndexOf(".");
			if ( idx>=0 ) {
				cls = cls.substring(idx + 1);
			}
			// Calls to any method named getOperationalStatus are never logged.
			if ( !"getOperationalStatus".equals(method.getName()) ) {
				String typeAndIpOfAppliace = getApplianceIpAndTypeFromArgs(args);
				if ( typeAndIpOfAppliace == null ) {
					logger.info("time to execute '" + cls + "."
							+ method.getName() + "' method - " + (E - S)
							);
				}
				else {
					logger.info("time to execute '" + cls + "."
							+ method.getName() + "' method - " + (E - S)
							+ " (millisec) or " + ((E - S)/1000.0) + " (sec) for " + typeAndIpOfAppliace);						
				}
			}
		}
	}

	public Object getTarget() {
		return target;
	}
	
	/**
	 * Finds and converts into UnitUCTO objet an arguments.
	 * If appliance(ACS, PM, CM ...) provided as argument returns a String with concatenated IP and appliance type.
	 * @param args
	 * @return IP and type of the appliance provided as and argument otherwise retruns null.
	 */
	private String getApplianceIpAndTypeFromArgs(Object[] args) {
		String ipAndType = null;
		if ( args != null && args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				// The first Map argument that converts to a unit is used. Maps that fail to
				// convert are skipped, and the search goes on.
				if (args[i] instanceof Map ) {
					try {
						UnitUCTO unit = NmmHelper.convertUnitEntityMapShallow((Map)args[i]);
						ipAndType = " Appliance IP=" + unit.getAddress() +  " Appliance Type: " + unit.getType() + " ";
						return ipAndType;
					} catch (Throwable ex) {
						// may be this is not map representation of UnitUCTO but some other map
						// just keep silent
					}
				}
			}
		}
		return ipAndType;
	}
}
