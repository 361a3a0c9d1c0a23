package pnuts.lang; // SKELETON
public class Context {}
