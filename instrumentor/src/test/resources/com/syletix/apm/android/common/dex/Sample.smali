# Test input: a packed and a sparse switch, branches, try/catch, array data and string constants.
.class public Lcom/example/Sample;
.super Ljava/lang/Object;
.source "Sample.java"

.field public static final NAME:Ljava/lang/String; = "sample"
.field private count:I

.method public constructor <init>()V
    .registers 1
    invoke-direct {p0}, Ljava/lang/Object;-><init>()V
    return-void
.end method

.method public static kind(I)Ljava/lang/String;
    .registers 2
    .line 10
    packed-switch p0, :pswitch_data
    const-string v0, "other"
    return-object v0
    :pswitch_0
    const-string v0, "zero"
    return-object v0
    :pswitch_1
    const-string v0, "one"
    return-object v0
    :pswitch_data
    .packed-switch 0x0
        :pswitch_0
        :pswitch_1
    .end packed-switch
.end method

.method public static code(I)I
    .registers 2
    sparse-switch p0, :sswitch_data
    const/4 v0, -0x1
    return v0
    :sswitch_0
    const/16 v0, 0x64
    return v0
    :sswitch_data
    .sparse-switch
        0x3e8 -> :sswitch_0
    .end sparse-switch
.end method

.method public parse(Ljava/lang/String;)I
    .registers 4
    .line 20
    :try_start
    invoke-static {p1}, Ljava/lang/Integer;->parseInt(Ljava/lang/String;)I
    move-result v0
    .local v0, "v":I
    if-gez v0, :positive
    neg-int v0, v0
    :positive
    const/4 v1, 0x3
    new-array v1, v1, [I
    fill-array-data v1, :array_data
    iput v0, p0, Lcom/example/Sample;->count:I
    :try_end
    .catch Ljava/lang/NumberFormatException; {:try_start .. :try_end} :handler
    return v0
    :handler
    const-string v1, "bad"
    invoke-static {v1}, Ljava/lang/String;->valueOf(Ljava/lang/Object;)Ljava/lang/String;
    const/4 v0, 0x0
    return v0
    :array_data
    .array-data 4
        0x1
        0x2
        0x3
    .end array-data
.end method
