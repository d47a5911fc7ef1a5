/*
 * Bundles an Executor, a RequestHandler, a Scheduler, a storage.Store and a UiConfig into public
 * final fields, so one ServiceModule instance carries all of them. The fields are set once in the
 * constructor. A shared static Logger is keyed to the DriverLog class name.
 */
package app.service;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import logging.DriverLog;

import handlers.RequestHandler;

import scheduling.Scheduler;

import ui.UiConfig;

public final class ServiceHub implements ServiceModule {
    public static final Logger log = Logger.getLogger(DriverLog.class.getName());
    public final Executor executor;
    public final RequestHandler config;
    public final Scheduler sink;
    public final storage.Store dispatcher;
    public final UiConfig scheduler;

    public ServiceHub(Executor executor, RequestHandler config, Scheduler sink, storage.Store dispatcher, UiConfig scheduler) {
        this.executor = executor;
        this.config = config;
        this.sink = sink;
        this.dispatcher = dispatcher;
        this.scheduler = scheduler;
    }
}
