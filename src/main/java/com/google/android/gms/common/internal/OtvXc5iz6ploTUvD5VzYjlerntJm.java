package com.google.android.gms.common.internal;

import android.accounts.Account;
import android.view.View;

import common.ClientExtensions;

import com.google.android.gms.common.api.Scope;

import common.ScopeCollection;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Contains the settings from the client: account, scopes, per-API options and extensions.
 */
public final class OtvXc5iz6ploTUvD5VzYjlerntJm {

  @Nullable private final Account j5nVGCDC8guQ;
  private final Set<Scope> XUwDpA9uRUzwMo6krO3P;
  private final Map<com.google.android.gms.common.api.nJEDExKg7UAoG7IbtRZ7<?>, Sr0RTVd2maqOoBbs4EOG>
      MEiwecQMk7a4tG0gV0s0uUa;
  private final String yDOKa75gLMUDR6Mq7DbqmLWnN6hBN;
  private final String aL8irwybwzixVYxDddJy;
  private final ClientExtensions bz6oqjD51TY;
  private final Set<Scope> FeG3vyhTdYbW3r7ORi;
  private Integer lFEsbyQebIF1v2jXzwgmYwde;

  public static final class Sr0RTVd2maqOoBbs4EOG {
    public Set<Scope> j5nVGCDC8guQ;
  }

  /**
   * The passed-in scopes set is wrapped, not copied, so later changes by the caller show through;
   * the options map is kept as given, and a null for either becomes an empty collection. The
   * gravity, view and flag arguments are not stored.
   */
  public OtvXc5iz6ploTUvD5VzYjlerntJm(@Nullable Account account, Set<Scope> scopes,
      Map<com.google.android.gms.common.api.nJEDExKg7UAoG7IbtRZ7<?>, Sr0RTVd2maqOoBbs4EOG> clientOptions,
      int gravityForPopups, View viewForPopups,
      String realClientPackageName, String realClientClassName,
      ClientExtensions extensions, boolean flag) {
    this.j5nVGCDC8guQ = account;
    this.XUwDpA9uRUzwMo6krO3P = (scopes == null) ? Collections.<Scope>emptySet() :
        Collections.unmodifiableSet(scopes);
    this.MEiwecQMk7a4tG0gV0s0uUa = (clientOptions == null) ?
        Collections.<com.google.android.gms.common.api.nJEDExKg7UAoG7IbtRZ7<?>, Sr0RTVd2maqOoBbs4EOG>emptyMap() :
        clientOptions;
    this.yDOKa75gLMUDR6Mq7DbqmLWnN6hBN = realClientPackageName;
    this.aL8irwybwzixVYxDddJy = realClientClassName;
    this.bz6oqjD51TY = extensions;

    // The union starts from the base scopes and adds each option's scope set, so a null set in any
    // option value throws NullPointerException here. With base {a, b} and one option holding {b,
    // c}, the union is {a, b, c}.
    Set<Scope> allScopes = new HashSet<Scope>(this.XUwDpA9uRUzwMo6krO3P);
    for (Sr0RTVd2maqOoBbs4EOG options : this.MEiwecQMk7a4tG0gV0s0uUa.values()) {
      allScopes.addAll(options.j5nVGCDC8guQ);
    }
    this.FeG3vyhTdYbW3r7ORi = Collections.unmodifiableSet(allScopes);
  }

  /**
   * Returns the base scopes joined with every per-option scope set, fixed at construction.
   */
  public final Set<Scope> FeG3vyhTdYbW3r7ORi() {
    return FeG3vyhTdYbW3r7ORi;
  }

  public final @Nullable String MEiwecQMk7a4tG0gV0s0uUa() {
    return yDOKa75gLMUDR6Mq7DbqmLWnN6hBN;
  }

  /**
   * @return the account, or if not present, the default account
   * {@code "<<default account>>"}.
   */
  public final Account XUwDpA9uRUzwMo6krO3P() {
    // A fresh placeholder account is built on each call, so callers must compare by value, not
    // identity.
    return j5nVGCDC8guQ != null ? j5nVGCDC8guQ : new Account("<<default account>>", "com.google");
  }

  /**
   * This is the only mutable field; it stays null until set here.
   */
  public final void aL8irwybwzixVYxDddJy(Integer sessionId) {
    this.lFEsbyQebIF1v2jXzwgmYwde = sessionId;
  }

  public final @Nullable String bz6oqjD51TY() {
    return aL8irwybwzixVYxDddJy;
  }

  /**
   * @return the account, or null if none was given.
   */
  public final @Nullable Account j5nVGCDC8guQ() {
    return j5nVGCDC8guQ;
  }

  public final ClientExtensions lFEsbyQebIF1v2jXzwgmYwde() {
    return bz6oqjD51TY;
  }

  public final Set<Scope> yDOKa75gLMUDR6Mq7DbqmLWnN6hBN() {
    return XUwDpA9uRUzwMo6krO3P;
  }

  public final @Nullable Integer yoamA0L7AUmYX6FyK6OVltMQh9B() {
    return lFEsbyQebIF1v2jXzwgmYwde;
  }

  /**
   * Builds a {@link OtvXc5iz6ploTUvD5VzYjlerntJm} object.
   */
  public static final class nJEDExKg7UAoG7IbtRZ7 {

    @Nullable private Account j5nVGCDC8guQ;
    private String FeG3vyhTdYbW3r7ORi;
    private String MEiwecQMk7a4tG0gV0s0uUa;
    private ScopeCollection<Scope> XUwDpA9uRUzwMo6krO3P;
    private ClientExtensions yDOKa75gLMUDR6Mq7DbqmLWnN6hBN;

    public nJEDExKg7UAoG7IbtRZ7() {
      this.yDOKa75gLMUDR6Mq7DbqmLWnN6hBN = ClientExtensions.DEFAULT;
    }

    /**
     * @param account the account. May be null in which case the default account
     * will be used.
     */
    public final nJEDExKg7UAoG7IbtRZ7 FeG3vyhTdYbW3r7ORi(@Nullable Account account) {
      this.j5nVGCDC8guQ = account;
      return this;
    }

    /**
     * @param className The fully-qualified class name of the connecting client.
     */
    public final nJEDExKg7UAoG7IbtRZ7 MEiwecQMk7a4tG0gV0s0uUa(String className) {
      this.MEiwecQMk7a4tG0gV0s0uUa = className;
      return this;
    }

    /**
     * @param packageName The package name of the connecting client.
     */
    public final nJEDExKg7UAoG7IbtRZ7 XUwDpA9uRUzwMo6krO3P(String packageName) {
      this.FeG3vyhTdYbW3r7ORi = packageName;
      return this;
    }

    /**
     * Builds a {@link OtvXc5iz6ploTUvD5VzYjlerntJm} object out of the various parameters.
     */
    public final OtvXc5iz6ploTUvD5VzYjlerntJm j5nVGCDC8guQ() {
      // No per-option map or popup view is passed, so the full scope set always equals the added
      // scopes; with no scopes added the null becomes an empty set.
      return new OtvXc5iz6ploTUvD5VzYjlerntJm(j5nVGCDC8guQ, XUwDpA9uRUzwMo6krO3P, null, 0, null,
          FeG3vyhTdYbW3r7ORi, MEiwecQMk7a4tG0gV0s0uUa, yDOKa75gLMUDR6Mq7DbqmLWnN6hBN, false);
    }

    /**
     * Adds scopes to the settings being built.
     * @param scopes The scopes to add.
     */
    public final nJEDExKg7UAoG7IbtRZ7 yDOKa75gLMUDR6Mq7DbqmLWnN6hBN(Collection<Scope> scopes) {
      // The collection is created lazily, so scopes from repeated calls accumulate instead of
      // replacing earlier ones.
      if (this.XUwDpA9uRUzwMo6krO3P == null) {
        this.XUwDpA9uRUzwMo6krO3P = new ScopeCollection<Scope>();
      }
      this.XUwDpA9uRUzwMo6krO3P.addAll(scopes);
      return this;
    }
  }
}
