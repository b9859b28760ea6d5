public final class FormField {
}
