/*
 * Bundles an Executor, a RequestHandler, a Scheduler, a Store and a UiConfig into public
 * final fields, so one ServiceModule instance carries all of them. The fields are set once in the
 * constructor. A shared static Logger is keyed to the DriverLog class name.
 */
package app.service;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import logging.DriverLog;

import handlers.RequestHandler;

import scheduling.Scheduler;

import storage.Store;

import ui.UiConfig;

public final class ServiceHub implements ServiceModule {
    public static final Logger log = Logger.getLogger(DriverLog.class.getName());
    public final Executor executor;
    public final RequestHandler requestHandler;
    public final Scheduler scheduler;
    public final Store store;
    public final UiConfig uiConfig;

    public ServiceHub(Executor executor, RequestHandler requestHandler, Scheduler scheduler, Store store, UiConfig uiConfig) {
        this.executor = executor;
        this.requestHandler = requestHandler;
        this.scheduler = scheduler;
        this.store = store;
        this.uiConfig = uiConfig;
    }
}
