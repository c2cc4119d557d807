# Test input: one string load that is already jumbo, and a string that Sample loads too.
.class public Lcom/example/Other;
.super Ljava/lang/Object;

.method public static names()V
    .registers 2
    const-string/jumbo v0, "hello"
    const-string v1, "zero"
    if-eq v0, v1, :done
    invoke-virtual {v0, v1}, Ljava/lang/String;->concat(Ljava/lang/String;)Ljava/lang/String;
    :done
    return-void
.end method
