/*
 * Sets up logback in code so every event at TRACE or above goes to a text file in the app's log
 * folder that rolls daily, and also to logcat. configure supplies the folder, which
 * FileUtils.genParentPath("log") creates, and the p2wlog prefix. configureLogbackDirectly then
 * replaces whatever configuration the logging context already had.
 */
package com.melderia.pic2word.utils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import org.slf4j.LoggerFactory;

public class LogConfigurator {

    /**
     * 初始化日志组件和相关配置
     */
    public static void configure() {
        String logDir = FileUtils.genParentPath("log");
        String filePrefix = "p2wlog";
        configureLogbackDirectly(logDir, filePrefix);
    }

    private static void configureLogbackDirectly(String logPathName, String fileName) {
        // reset the default context (which may already have been initialized)
        // since we want to reconfigure it
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Stopping the context resets it and detaches the appenders it held, so calling configure
        // again does not add a second pair of appenders to root.
        lc.stop();

        // setup FileAppender
        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<ILoggingEvent>();
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setContext(lc);

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
        // Files are named per day as p2wlog_ plus the yyyyMMdd date plus .txt inside the log
        // folder. No file is set on the appender, so the active file name also follows this
        // pattern.
        rollingPolicy.setFileNamePattern(logPathName + "/" + fileName + "_%d{yyyyMMdd}.txt");
        rollingPolicy.setMaxHistory(7);//保留天数
        // The policy needs its parent appender and context before start, and it is started before
        // the appender, which needs a started rolling policy when it starts.
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.setContext(lc);
        rollingPolicy.start();
        rollingFileAppender.setRollingPolicy(rollingPolicy);


        // One started encoder serves both the file appender and logcat, so both use the same
        // layout: timestamp to milliseconds, thread, padded level, logger name cut to 36
        // characters, then the message.
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        encoder.setContext(lc);
        encoder.start();
        rollingFileAppender.setEncoder(encoder);
        rollingFileAppender.start();

        //设置logcat
        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(lc);
        logcatAppender.setEncoder(encoder);
        logcatAppender.setName("logcat");
        logcatAppender.start();


        // add the newly created appenders to the root logger;
        // qualify Logger to disambiguate from org.slf4j.Logger
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // TRACE on root lets every level through to both appenders; no per-logger levels are set
        // here.
        root.setLevel(Level.TRACE);
        root.addAppender(rollingFileAppender);
        root.addAppender(logcatAppender);
    }
}
