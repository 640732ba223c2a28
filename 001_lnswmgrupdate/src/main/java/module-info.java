// here we only export those packages which are meant for "other" modules
// packages which are only used inside the module are not inluded in the list
module com.calnolio.lnswmgr_update {
  requires transitive org.jetbrains.annotations;
  
  requires org.apache.logging.log4j;
  requires org.apache.logging.log4j.core;
  
  requires transitive com.calnolio.base;
  requires transitive com.calnolio.file;
  requires com.calnolio.http;
  requires transitive com.calnolio.program;
  requires transitive SingleInstance;

  
  exports com.calnolio.lnswmgr_update;
  exports com.calnolio.lnswmgr_update.cleanup;
  exports com.calnolio.lnswmgr_update.progress;
  exports com.calnolio.lnswmgr_update.util;

  // Qualified export: the executor package is visible only to these four modules, while the
  // packages above are open to every module that reads this one.
  exports com.calnolio.lnswmgr_update.executor to com.calnolio.lnswmgr_core,
    com.calnolio.lnswmgr_admin, com.calnolio.lnswmgr_kickstart, com.calnolio.lnswmgr_ui;
}
