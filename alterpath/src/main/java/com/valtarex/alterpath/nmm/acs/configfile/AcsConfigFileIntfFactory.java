/*
 * Lazily created factory that extends the shared config file factory and, through
 * addCustomeParser, maps three device file paths to KVM handlers.
 */
package com.valtarex.alterpath.nmm.acs.configfile;

import com.valtarex.alterpath.common.configfile.ConfigFileIntfFactory;
import com.valtarex.alterpath.common.utils.Utils;
import com.valtarex.alterpath.nmm.kvm.configfile.KvmPslaveConfigFileHandler;
import com.valtarex.alterpath.nmm.kvm.configfile.KvmdConfigFileHandler;

import java.util.logging.Logger;

public final class
   AcsConfigFileIntfFactory  extends ConfigFileIntfFactory
{

   private static AcsConfigFileIntfFactory acsConfigFileIntfFactory = null;

   private static Logger logger = Logger.getLogger(Utils.getClassName());

   /**
    * Creates the instance on the first call and returns that same one afterwards, typed as the
    * base factory.
    */
   public static ConfigFileIntfFactory getInstance()  {
      if(acsConfigFileIntfFactory == null)
         acsConfigFileIntfFactory  = new AcsConfigFileIntfFactory ();
      return acsConfigFileIntfFactory;
   }

   /**
    * Registers the handlers of the files the KVM and OnSite units' DAOs read and write.
    */
   public void addCustomeParser() {
      addParser("/etc/kvmd.conf", new KvmdConfigFileHandler());
      // The slaves file uses the nested Slaves variant of the kvmd handler, not the plain one.
      addParser("/etc/kvmd.slaves", new KvmdConfigFileHandler.Slaves());
      addParser("/etc/portslave/pslave.conf", new KvmPslaveConfigFileHandler());
   }

}
