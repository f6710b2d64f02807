package net.elrivex.mysos;

/**
 * To Trigger Data Binding Generator
 */
public class DataBindingTriggerClass {
}
